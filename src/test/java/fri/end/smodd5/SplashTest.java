/*
 * Exercises the splash screen. On first creation it saves the built-in catalogue. Three seconds
 * after starting it opens the subscription screen, or the catalogue once a purchase of the
 * subscription is reported. Each test clears the helper singleton first so the database starts
 * empty, and purchase results are fed straight into the screen's callback instead of coming from a
 * store.
 */
package fri.end.smodd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fri.end.smodd5.bazka.Dba_Helper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void newDatabase() {
        // Without this reset, the static helper from an earlier test would keep its rows and the
        // catalogue counts would be wrong.
        ReflectionHelpers.setStaticField(Dba_Helper.class, "helperInst", null);
    }

    @Test
    public void firstStartSavesTheCatalogueOnce() throws Exception {
        // Only create runs here, which is enough for the catalogue to be saved.
        Robolectric.buildActivity(recalcitrance.class).create();
        ArrayList<JSONObject> items = Dba_Helper.getInstance(RuntimeEnvironment.getApplication()).dba_getAll();
        // Twenty items are saved. The first keeps its title, image and file, has a description
        // starting with its title, and is not a favourite.
        assertEquals(20, items.size());
        JSONObject first = items.get(0);
        assertEquals("Castle Builder", first.getString("title"));
        assertEquals("castle_builder.png", first.getString("image"));
        assertEquals("castle_builder.mcaddon", first.getString("file"));
        assertTrue(first.getString("desc").startsWith("Castle Builder "));
        assertEquals(0, first.getInt("fav"));

        // A second splash on the same database must not add the items again, so the count stays at
        // twenty.
        Robolectric.buildActivity(recalcitrance.class).create();
        assertEquals(20, Dba_Helper.getInstance(RuntimeEnvironment.getApplication()).dba_getAll().size());
    }

    @Test
    public void unpaidOpensTheSubscriptionScreenAfterThreeSeconds() {
        recalcitrance splash = Robolectric.buildActivity(recalcitrance.class).setup().get();
        // At 2900 ms nothing has started, and the remaining 100 ms reach the three-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Dba_B_MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlyAPurchasedSubscriptionOpensTheCatalogue() throws Exception {
        // Only the improve_smth product in purchase state 0 leads to the catalogue. Another
        // product, or the same one in state 4, leads to the subscription screen.
        assertEquals(waterflood.class, screenAfter("{\"productId\":\"improve_smth\",\"purchaseToken\":\"t\",\"purchaseState\":0}"));
        assertEquals(Dba_B_MainActivity.class, screenAfter("{\"productId\":\"other\",\"purchaseToken\":\"t\",\"purchaseState\":0}"));
        assertEquals(Dba_B_MainActivity.class, screenAfter("{\"productId\":\"improve_smth\",\"purchaseToken\":\"t\",\"purchaseState\":4}"));
    }

    private Class<?> screenAfter(String purchaseJson) throws Exception {
        recalcitrance splash = Robolectric.buildActivity(recalcitrance.class).setup().get();
        // The purchase-query callback is called directly with an OK result, as the billing client
        // would call it. Three seconds then pass so the delayed start happens.
        splash.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(purchaseJson, "")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Class.forName(next.getComponent().getClassName());
    }
}
