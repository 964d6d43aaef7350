/*
 * Exercises the catalogue screen and its database helper under Robolectric. Each test starts from
 * a fresh helper seeded with three items and opens the screen with its looper drained. It then
 * reaches the two list pages through their fragments and inspects rows built on demand from each
 * list's adapter. Star icons and tab states are read back as the drawable resource ids they were
 * created from. Favourites changed through the helper appear only after the screen is rebuilt,
 * recreated or resumed.
 */
package fri.end.smodd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import fri.end.smodd5.bazka.Dba_Helper;
import fri.end.smodd5.viuhi.Dba_All;
import fri.end.smodd5.viuhi.Dba_Fav;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * The tests keep this helper so they can change favourites without going through the screen.
     */
    private Dba_Helper helper;

    @Before
    public void seed() throws Exception {
        // The screen loads images with Picasso, which gets its context from this provider, so the
        // provider is registered under the app's Picasso authority by hand.
        Robolectric.setupContentProvider(PicassoProvider.class, "fri.end.smodd5.com.squareup.picasso");
        // The helper is a static singleton. Clearing it makes getInstance build a new one for this
        // test's application, so no rows carry over from an earlier test.
        ReflectionHelpers.setStaticField(Dba_Helper.class, "helperInst", null);
        helper = Dba_Helper.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<JSONObject> items = new ArrayList<>();
        for (String name : new String[]{"Alpha", "Beta", "Gamma"}) {
            // Each item has a name under 15-d4, which the lists show as its title, text under
            // 15-i1, and image and file names that are the same for all three items.
            items.add(new JSONObject().put("15-d4", name).put("15-i1", name + " text")
                    .put("15-f2", "castle_builder.png").put("15-t3", "castle_builder.mcaddon"));
        }
        helper.dba_save(items);
    }

    private ActivityController<waterflood> open() {
        ActivityController<waterflood> controller = Robolectric.buildActivity(waterflood.class).setup();
        // Draining posted work makes sure the pager's fragments and list adapters exist before the
        // tests look for them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Page 0 maps to the Dba_All fragment and any other number maps to Dba_Fav. The fragment's
     * root view is the list itself, and null comes back when no such fragment is attached.
     */
    private static ListView list(waterflood activity, int page) {
        Class<?> type = page == 0 ? Dba_All.class : Dba_Fav.class;
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(shown)) {
                return (ListView) shown.getView();
            }
        }
        return null;
    }

    private static View row(ListView list, int position) {
        // A null convert view makes the adapter inflate and bind a fresh row from its current
        // data. The result therefore shows the latest state rather than what is on screen, and the
        // tests rely on clicks on it reaching the adapter's handlers.
        return list.getAdapter().getView(position, null, list);
    }

    private static int star(ListView list, int position) {
        ImageView star = row(list, position).findViewById(R.id.dba_itm_fav);
        // Returns the resource the star's drawable came from, for example list_fav_def or
        // list_fav_active.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.dba_itm_title)).getText().toString();
    }

    @Test
    public void tabsAndSwipesSwitchPages() {
        waterflood activity = open().get();
        ViewPager pager = activity.findViewById(R.id.dba_pager);
        // The adapter counts one row more than there are items, and that extra row is the footer.
        // Three seeded items give a count of four, hence the minus one.
        assertEquals(3, list(activity, 0).getAdapter().getCount() - 1);

        activity.findViewById(R.id.dba_ll_fav).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTabs(activity, R.drawable.pager_mods_def, R.drawable.pager_fav_active, R.color.pager_unselected_color, R.color.belka);

        // Setting the page directly, not through a tab click, checks that the tabs follow the
        // pager itself, as a swipe would.
        pager.setCurrentItem(0);
        assertTabs(activity, R.drawable.pager_mods_active, R.drawable.pager_fav_def, R.color.belka, R.color.pager_unselected_color);
    }

    /**
     * The active tab shows its active icon in the belka colour, and the other tab shows its
     * default icon in pager_unselected_color.
     */
    private static void assertTabs(waterflood activity, int allIcon, int favIcon, int allColour, int favColour) {
        assertEquals(allIcon, shadowOf(((ImageView) activity.findViewById(R.id.dba_iv_all)).getDrawable()).getCreatedFromResId());
        assertEquals(favIcon, shadowOf(((ImageView) activity.findViewById(R.id.dba_iv_fav)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getColor(allColour), ((TextView) activity.findViewById(R.id.dba_tv_all)).getCurrentTextColor());
        assertEquals(activity.getColor(favColour), ((TextView) activity.findViewById(R.id.dba_tv_fav)).getCurrentTextColor());
    }

    @Test
    public void aStarOnAllShowsInFavourites() {
        waterflood activity = open().get();
        ListView all = list(activity, 0);
        assertEquals(R.drawable.list_fav_def, star(all, 1));

        // Starring Beta, the second row, must turn its own star active and make it the only
        // favourite.
        row(all, 1).findViewById(R.id.dba_itm_fav).performClick();
        assertEquals(R.drawable.list_fav_active, star(all, 1));
        ListView favs = list(activity, 1);
        assertEquals(1, favs.getAdapter().getCount() - 1);
        assertEquals("Beta", title(favs, 0));
    }

    @Test
    public void anUnstarInFavouritesClearsTheStarOnAll() {
        // These favourites are set before the screen opens, so its first load already shows Alpha
        // and Gamma starred.
        helper.dba_addToFav("Alpha");
        helper.dba_addToFav("Gamma");
        waterflood activity = open().get();
        ListView all = list(activity, 0);
        assertEquals(R.drawable.list_fav_active, star(all, 0));

        // The test expects favourites in catalogue order, so favourites row 0 is Alpha. Unstarring
        // it there must also clear Alpha's star on the All page and leave only Gamma.
        row(list(activity, 1), 0).findViewById(R.id.dba_itm_fav).performClick();
        assertEquals(R.drawable.list_fav_def, star(all, 0));
        assertEquals(1, list(activity, 1).getAdapter().getCount() - 1);

        helper.dba_addToFav("Beta");
        // Beta was added through the helper, which the open screen cannot see. A newly built and
        // recreated screen reloads both lists, and the extra idle runs the work the recreation
        // posts.
        activity = open().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        all = list(activity, 0);
        assertEquals(R.drawable.list_fav_active, star(all, 1));
        // Beta now comes before Gamma in favourites, so row 0 is Beta, and unstarring it clears
        // the star on All row 1.
        row(list(activity, 1), 0).findViewById(R.id.dba_itm_fav).performClick();
        assertEquals(R.drawable.list_fav_def, star(all, 1));

        // Row 0 is now Gamma, the last favourite. Unstarring it clears All row 2 and leaves the
        // favourites list with only its footer.
        row(list(activity, 1), 0).findViewById(R.id.dba_itm_fav).performClick();
        assertEquals(R.drawable.list_fav_def, star(all, 2));
        assertEquals(0, list(activity, 1).getAdapter().getCount() - 1);
    }

    @Test
    public void aRowOpensItsItemAndTheFooterNothing() {
        ActivityController<waterflood> controller = open();
        waterflood activity = controller.get();
        ListView all = list(activity, 0);

        // With three items, position 3 is the footer, and a tap on it must start nothing.
        all.performItemClick(null, 3, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());

        all.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(falling.class.getName(), detail.getComponent().getClassName());
        assertEquals("Beta", detail.getStringExtra("title"));
        // Opening an item leaves the list disabled until the screen comes back.
        assertFalse(all.isEnabled());

        helper.dba_addToFav("Beta");
        // Pausing and resuming enables the list again and reloads the favourites. The Beta star
        // added meanwhile therefore appears on both pages.
        controller.pause().resume();
        assertTrue(all.isEnabled());
        assertEquals(R.drawable.list_fav_active, star(all, 1));
        assertEquals("Beta", title(list(activity, 1), 0));
    }

    @Test
    public void helperKeepsFavouritesByTitle() throws Exception {
        helper.dba_addToFav("Beta");
        // A title that has no catalogue row is ignored rather than added.
        helper.dba_addToFav("Nobody");
        ArrayList<JSONObject> favs = helper.dba_getFavs();
        assertEquals(1, favs.size());
        assertEquals("Beta", favs.get(0).getString("title"));
        // A favourite comes back with its fav field set to 1.
        assertEquals(1, favs.get(0).getInt("fav"));

        helper.dba_removeFromFav("Beta");
        assertTrue(helper.dba_getFavs().isEmpty());
        // Removing a favourite only clears its mark, and all three catalogue rows stay.
        assertEquals(3, helper.dba_getAll().size());
    }
}
