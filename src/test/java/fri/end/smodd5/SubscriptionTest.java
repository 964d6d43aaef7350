/*
 * Exercises the subscription screen by swapping its billing client field for a Mockito mock and
 * calling its billing callbacks directly with built results. Price texts start with a placeholder
 * and take the improve_smth product's price once details arrive. The buy button launches the
 * billing flow only after that. A purchase of that product is acknowledged, and a successful
 * acknowledgement ends the connection and moves on to the catalogue.
 */
package fri.end.smodd5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private Dba_B_MainActivity activity;
    /**
     * Each test puts this mock into bc171ent, so no real store connection is used.
     * launchBillingFlow has to be stubbed where it is called, because an unstubbed mock returns
     * null.
     */
    private final BillingClient billing = mock(BillingClient.class);

    @Before
    public void open() {
        // A fresh screen is set up for every test, so no price or purchase state carries over.
        activity = Robolectric.buildActivity(Dba_B_MainActivity.class).setup().get();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidShowsThePlaceholderPriceAndWarnsOnBuy() {
        // Before any product details arrive, both texts use the placeholder wording instead of a
        // price.
        assertEquals("Unlock every add-on for the listed price", text(R.id.ti_x_le));
        assertEquals("Subscribe for the listed price a week. The subscription renews at the listed price a week until you cancel it in your store account.",
                text(R.id.bt171_x));

        activity.findViewById(R.id.bux_ttn_b_txt).performClick();
        // Without details, a buy tap only shows the wa_r179_msg toast.
        assertEquals(activity.getString(R.string.wa_r179_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsShowThePriceAndBuyLaunchesTheFlow() throws Exception {
        activity.bc171ent = billing;
        when(billing.launchBillingFlow(any(), any())).thenReturn(result(BillingClient.BillingResponseCode.OK));
        // The other product is listed first, so the texts prove the screen picks improve_smth by
        // its id and not by its position.
        activity.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), Arrays.asList(
                new SkuDetails("{\"productId\":\"other\",\"type\":\"subs\",\"price\":\"$9.99\"}"),
                new SkuDetails("{\"productId\":\"improve_smth\",\"type\":\"subs\",\"price\":\"$2.99\"}")));

        assertEquals("Unlock every add-on for $2.99", text(R.id.ti_x_le));
        assertEquals("Subscribe for $2.99 a week. The subscription renews at $2.99 a week until you cancel it in your store account.",
                text(R.id.bt171_x));

        activity.findViewById(R.id.bux_ttn_b_txt).performClick();
        verify(billing).launchBillingFlow(eq(activity), any());
        // Once the flow is launched, no warning toast is shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void onlyAPurchaseOfTheSubscriptionIsAcknowledged() throws Exception {
        activity.bc171ent = billing;
        Purchase other = new Purchase("{\"productId\":\"other\",\"purchaseToken\":\"other-token\"}", "");
        Purchase bought = new Purchase("{\"productId\":\"improve_smth\",\"purchaseToken\":\"token\"}", "");

        // A cancelled result, and an OK result with a null list, must both be ignored without
        // error.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), Collections.singletonList(bought));
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        verify(billing, never()).acknowledgePurchase(any(), any());

        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Arrays.asList(other, bought));
        ArgumentCaptor<AcknowledgePurchaseParams> params = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
        // verify expects exactly one call by default, so the other product is not acknowledged.
        // The captured token shows which purchase was.
        verify(billing).acknowledgePurchase(params.capture(), eq(activity));
        assertEquals("token", params.getValue().getPurchaseToken());
    }

    @Test
    public void anAcknowledgedPurchaseOpensTheCatalogue() {
        activity.bc171ent = billing;
        // An error result leaves the screen open and starts nothing.
        activity.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.ERROR));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        activity.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
        // Success closes the billing connection, opens the catalogue and finishes this screen.
        verify(billing).endConnection();
        assertEquals(waterflood.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyAndTermsOpenTheirPages() {
        // Each link opens a view intent whose data is the address held in its string resource.
        activity.findViewById(R.id.pri_vip).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.p_171_iva_cyl_in), privacy.getDataString());

        activity.findViewById(R.id.ter171_mu).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(activity.getString(R.string.t_171_erm_sl_nk), terms.getDataString());
    }
}
