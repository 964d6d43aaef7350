/*
 * Exercises the item detail screen. The screen is opened with a title extra and reads its item
 * from the database helper, which is seeded with one item before each test. The tests cover
 * showing the item and toggling its favourite. They also cover the install button: it first needs
 * storage write permission, then copies the add-on from assets into the public downloads folder
 * and shows a busy label for three seconds. On the next tap it opens the copy in the game, or the
 * game's store page when the game is missing. The copied helper makes the first tap and waits, so
 * the install tests start from the second tap.
 */
package fri.end.smodd5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import fri.end.smodd5.bazka.Dba_Helper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * This is the package name of the game the install button targets. Tests either install a fake
     * package under it or leave it missing.
     */
    private static final String GAME = "com.mojang.minecraftpe";

    @Before
    public void seed() throws Exception {
        // The Picasso provider and a cleared helper singleton give each test a working image
        // loader and a freshly seeded database.
        Robolectric.setupContentProvider(PicassoProvider.class, "fri.end.smodd5.com.squareup.picasso");
        ReflectionHelpers.setStaticField(Dba_Helper.class, "helperInst", null);
        ArrayList<JSONObject> items = new ArrayList<>();
        items.add(new JSONObject().put("15-d4", "Ocean Life").put("15-i1", "Fish and whales.")
                .put("15-f2", "ocean_life.png").put("15-t3", "ocean_life.mcaddon"));
        Dba_Helper.getInstance(RuntimeEnvironment.getApplication()).dba_save(items);
    }

    private static falling open(String title) {
        // Each call builds a new screen through its full lifecycle. A null title gives an intent
        // without a usable title.
        return Robolectric.buildActivity(falling.class, new Intent().putExtra("title", title)).setup().get();
    }

    private static String text(falling activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int favIcon(falling activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.dba_sel_fav)).getDrawable()).getCreatedFromResId();
    }

    private static void tapInstall(falling activity) {
        activity.findViewById(R.id.dba_sel_install).performClick();
    }

    @Test
    public void showsTheItemAndKeepsDefaultsForAnUnknownOne() {
        falling activity = open("Ocean Life");
        assertEquals("Ocean Life", text(activity, R.id.dba_sel_title));
        assertEquals("Fish and whales.", text(activity, R.id.dba_sel_desc));

        // An unknown or missing title leaves the title and description fields empty instead of
        // failing.
        assertEquals("", text(open("Nobody"), R.id.dba_sel_title));
        assertEquals("", text(open(null), R.id.dba_sel_desc));
    }

    @Test
    public void theStarTogglesTheFavourite() throws Exception {
        falling activity = open("Ocean Life");
        assertEquals(R.drawable.view_fav_def, favIcon(activity));
        Dba_Helper helper = Dba_Helper.getInstance(activity);

        activity.findViewById(R.id.dba_sel_fav).performClick();
        assertEquals(R.drawable.view_fav_active, favIcon(activity));
        assertEquals("Ocean Life", helper.dba_getFavs().get(0).getString("title"));
        // A new screen shows the star active, so the toggle is stored in the database and not only
        // in the view.
        assertEquals(R.drawable.view_fav_active, favIcon(open("Ocean Life")));

        activity.findViewById(R.id.dba_sel_fav).performClick();
        assertEquals(R.drawable.view_fav_def, favIcon(activity));
        assertTrue(helper.dba_getFavs().isEmpty());

        helper.dba_addToFav("Ocean Life");
        // The unknown item's star must neither add nor remove anything, so the count stays at one.
        falling unknown = open("Nobody");
        unknown.findViewById(R.id.dba_sel_fav).performClick();
        assertEquals(1, helper.dba_getFavs().size());
    }

    @Test
    public void withoutStoragePermissionATapOnlyAsksForIt() {
        falling activity = open("Ocean Life");
        tapInstall(activity);
        // 333 is the request code the screen uses when it asks for storage access, and no file
        // appears until the permission is granted.
        assertEquals(333, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ocean_life.mcaddon").exists());
    }

    @Test
    public void aTapCopiesTheAddOnThenTheLabelTurnsToInstall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ocean_life.mcaddon");
        // A three-byte file is already in place, which shows that the copy overwrites an existing
        // file instead of skipping it.
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        falling activity = open("Ocean Life");

        tapInstall(activity);
        byte[] asset;
        // The add-on is read from the backorder asset folder under the item's file name and
        // compared byte for byte with the copy.
        try (InputStream in = activity.getAssets().open("backorder/ocean_life.mcaddon")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        // Right after the copy the label shows gruzitsa and the button is disabled. After 3000 ms
        // of looper time the label returns to ustanovi and the button is enabled again.
        assertEquals(activity.getString(R.string.gruzitsa), text(activity, R.id.dba_install_text));
        assertFalse(activity.findViewById(R.id.dba_sel_install).isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(activity.getString(R.string.ustanovi), text(activity, R.id.dba_install_text));
        assertTrue(activity.findViewById(R.id.dba_sel_install).isEnabled());
    }

    @Test
    public void installOpensTheCopyInTheGame() {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        // copied has already made the copy and waited, so this tap opens the file.
        falling activity = copied();

        tapInstall(activity);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is shared as a content URI under the app's provider authority, with a read
        // grant so the game can open it. The screen stays open.
        assertEquals("content://fri.end.smodd5.provider/downloads/ocean_life.mcaddon", open.getDataString());
        assertEquals(GAME + ".MainActivity", open.getComponent().getClassName());
        assertEquals(GAME, open.getComponent().getPackageName());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutTheGameInstallOpensItsStorePage() {
        // No game package is installed, so the tap sends a view intent for the store page and
        // finishes the screen.
        falling activity = copied();
        tapInstall(activity);
        assertEquals("market://details?id=" + GAME, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        falling noMarket = copied();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + GAME));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(noMarket.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves throws. The store
        // intent therefore fails, and the screen must fall back to the web page, which only the
        // fake browser resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapInstall(noMarket);
        assertEquals(web.getDataString(), shadowOf(noMarket).getNextStartedActivity().getDataString());
        assertTrue(noMarket.isFinishing());
    }

    /**
     * Builds a screen whose add-on is already copied. It grants the permission, taps once, lets
     * the three-second busy state pass and checks that the first tap started nothing, so callers
     * test only the second tap.
     */
    private static falling copied() {
        // Robolectric keeps public folders outside external storage; on Android they lie in it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        falling activity = open("Ocean Life");
        tapInstall(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(activity).getNextStartedActivity());
        return activity;
    }

    @Test
    public void backClosesTheScreen() {
        // The back control is reached as the first child of the scroll view's parent, and tapping
        // it must finish the screen.
        falling activity = open("Ocean Life");
        ((ViewGroup) activity.findViewById(R.id.scrollView).getParent()).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
