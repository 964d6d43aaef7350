/*
 * Abstract activity base that builds a Play Billing client in onCreate, with itself as the
 * purchases-updated listener and pending purchases enabled. It gives empty bodies for every
 * billing callback it implements, so a subclass overrides only the ones it needs. Subclasses can
 * collect product details with addS171ku and set a flag with set171p. No connection is started
 * here, so a subclass must call startConnection on the client before the setup and query callbacks
 * can fire.
 */
package fri.end.smodd5;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public abstract class Dba_AbsActivity extends AppCompatActivity implements BillingClientStateListener, PurchasesResponseListener, SkuDetailsResponseListener, PurchasesUpdatedListener {
    protected String improve_smth = "improve_smth";
    /**
     * Product details that addS171ku appends to; nothing here reads or clears them.
     */
    protected List<SkuDetails> s171kuOwn = new ArrayList<>();
    protected BillingClient bc171ent;
    protected boolean bb171b;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this as the listener routes purchase results to onPurchasesUpdated, which does
        // nothing unless a subclass overrides it.
        bc171ent = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Stores the argument in bb171b and has no other effect; this class never reads the flag.
     */
    protected void set171p(boolean bb171b) {
        this.bb171b = bb171b;
    }

    protected void addS171ku(SkuDetails skuDetails) {
        this.s171kuOwn.add(skuDetails);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }
}
