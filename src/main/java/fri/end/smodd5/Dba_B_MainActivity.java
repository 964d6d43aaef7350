/*
 * Subscription paywall screen. In onCreate, and again in every onResume, it builds a billing
 * client and starts a connection. When setup succeeds it queries subscription details for the
 * single id in improve_smth, and matching details put the store price into the title and terms
 * text and become the item that the buy button launches. Each purchase update that contains that
 * id is acknowledged. A successful acknowledgement ends the connection and opens waterflood,
 * finishing this screen. A looping raw video plays behind the content, and two text links open
 * privacy and terms addresses taken from string resources.
 */
package fri.end.smodd5;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class Dba_B_MainActivity extends AppCompatActivity implements AcknowledgePurchaseResponseListener, View.OnClickListener, BillingClientStateListener, SkuDetailsResponseListener, PurchasesUpdatedListener {
    VideoView backgroundVideo;
    TextView priceTermsView;
    TextView titleView;
    /**
     * The only product id that is queried, shown and acknowledged; any other SKU in a response or
     * purchase is ignored.
     */
    protected String improve_smth = "improve_smth";
    /**
     * Filled only by onSkuDetailsResponse. Element 0 supplies the displayed price and the item for
     * the billing flow, and an empty list makes the buy button show a warning toast.
     */
    protected List<SkuDetails> s171kuOwn = new ArrayList<>();
    protected BillingClient bc171ent;
    protected boolean bb171b;

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Only an OK code with a non-empty list changes anything; otherwise the placeholder price
        // set in onCreate stays on screen.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals(improve_smth)) {
                        s171kuOwn.add(skuDetails);
                        // Both texts read element 0, so the first matching details ever added
                        // decide the shown price.
                        titleView.setText(getString(R.string.f_tx_71_tfxt) + " " + s171kuOwn.get(0).getPrice());
                        priceTermsView.setText(
                                getString(R.string.pt_171t_ck) + " " +
                                        s171kuOwn.get(0).getPrice() + " " +
                                        getString(R.string.pt_171_tw) + " " +
                                        s171kuOwn.get(0).getPrice() + " " +
                                        getString(R.string.pt_171_ck_th)
                        );
                    }
                }
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A failed setup sends no query, which leaves s171kuOwn empty and the buy button in its
        // toast-only state.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<String> skuList = new ArrayList<>();
            skuList.add(improve_smth);
            // SUBS type, because the id is queried as a subscription, not a one-time product.
            SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.SUBS).build();
            bc171ent.querySkuDetailsAsync(skuDetailsParams, this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A null or empty list, or any code other than OK such as a cancelled flow, is ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
            for (Purchase purchase : list) {
                hse171gfs(purchase);
            }
        }
    }

    /**
     * Sends one acknowledgement for each SKU in the purchase that equals improve_smth. The result
     * comes back in onAcknowledgePurchaseResponse.
     */
    private void hse171gfs(Purchase purchase) {
        List<String> skuList = purchase.getSkus();
        for (String sku : skuList) {
            if (sku.equals(improve_smth)) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                bc171ent.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dba_b_main);
        // startConnection works asynchronously and reports back through onBillingSetupFinished,
        // which starts the details query.
        bc171ent = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        bc171ent.startConnection(this);
        getIntent().getStringExtra("s171kuOwn");

        backgroundVideo = findViewById(R.id.bv_srh_ds);

        TextView buyButton = findViewById(R.id.bux_ttn_b_txt);
        // The first font is for the buy button and the bold one is for the two link texts.
        Typeface titleFont = Typeface.createFromAsset(this.getAssets(), "waterfowls/mon_xtraold.ttf");
        Typeface.createFromAsset(this.getAssets(), "waterfowls/monts_egular.ttf");
        Typeface boldFont = Typeface.createFromAsset(this.getAssets(), "waterfowls/montserrat_bold.ttf");
        buyButton.setTypeface(titleFont);
        buyButton.setOnClickListener(this);

        titleView = findViewById(R.id.ti_x_le);
        priceTermsView = findViewById(R.id.bt171_x);

        // Resource placeholder price until real details arrive, e.g. title text followed by a
        // space and the placeholder string.
        titleView.setText(getString(R.string.f_tx_71_tfxt) + " " + getString(R.string.pr_171_tcene));
        priceTermsView.setText(
                getString(R.string.pt_171t_ck) + " " +
                        getString(R.string.pr_171_tcene) + " " +
                        getString(R.string.pt_171_tw) + " " +
                        getString(R.string.pr_171_tcene) + " " +
                        getString(R.string.pt_171_ck_th)
        );

        TextView privacyView = findViewById(R.id.pri_vip);
        privacyView.setTypeface(boldFont);
        privacyView.setOnClickListener(this);

        TextView termsView = findViewById(R.id.ter171_mu);
        termsView.setTypeface(boldFont);
        termsView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An android.resource URI that addresses the raw video by package name and resource id.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.bu_98_ff;
        Uri uri = Uri.parse(uriPath);
        backgroundVideo.setVideoURI(uri);

        // The video loops once it is prepared, so the background plays continuously.
        backgroundVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        backgroundVideo.start();

        // Reassigns the field on each resume, so the acknowledgement and endConnection below act
        // on the client built at the latest resume.
        bc171ent = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        bc171ent.startConnection(this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // On a non-OK result the screen stays open and the connection is kept.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            bc171ent.endConnection();
            reset171Con();
        }
    }

    /**
     * finish removes the paywall from the back stack, so Back from waterflood does not return
     * here.
     */
    private void reset171Con() {
        Intent intent = new Intent(this, waterflood.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bux_ttn_b_txt:
                st1art7f1ow();
                break;
            case R.id.pri_vip:
                // Each link opens its resource string as a URI with ACTION_VIEW and leaves the
                // choice of handler to the system.
                Uri privacyUri = Uri.parse(getString(R.string.p_171_iva_cyl_in));
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, privacyUri);
                startActivity(privacyIntent);
                break;
            case R.id.ter171_mu:
                Uri termsUri = Uri.parse(getString(R.string.t_171_erm_sl_nk));
                Intent termsIntent = new Intent(Intent.ACTION_VIEW, termsUri);
                startActivity(termsIntent);
                break;
            default:
                break;
        }
    }

    private void st1art7f1ow() {
        // The list stays empty until a details response matching improve_smth arrives.
        if (s171kuOwn.isEmpty()) {
            Toast.makeText(this, getString(R.string.wa_r179_msg), Toast.LENGTH_LONG).show();
        } else {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(s171kuOwn.get(0))
                    .build();
            // The purchase outcome is delivered asynchronously to onPurchasesUpdated, not through
            // this call's result.
            bc171ent.launchBillingFlow(this, billingFlowParams).getResponseCode();
        }
    }
}
