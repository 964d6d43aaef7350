/*
 * Splash screen that fills the local database from a bundled asset when it is empty, then after a
 * fixed 3000 ms delay opens one of two activities depending on whether a subscription purchase was
 * found. onCreate starts the billing connection, and the setup callback queries subscriptions. The
 * query callback sets improved when a purchased item lists improve_smth. The delayed runnable
 * reads improved as it stands at that moment, ends the billing connection and finishes this
 * activity.
 */
package fri.end.smodd5;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import fri.end.smodd5.bazka.Dba_Helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class recalcitrance extends AppCompatActivity implements
        PurchasesUpdatedListener,
        BillingClientStateListener,
        PurchasesResponseListener {

    protected BillingClient billingClient;

    //ASSETS INIT
    InputStream dba_is;
    /**
     * Delay in milliseconds before leaving the splash screen. It is also all the time the billing
     * query gets to set improved.
     */
    int dba_loadingTime = 3000;
    JSONObject dba_json = null;

    //INAPP
    protected String improve_smth = "improve_smth";  //Замените это на ID вашего товара
    /**
     * Defaults to false, so a billing failure or a response that arrives after the delay sends the
     * user to Dba_B_MainActivity.
     */
    protected boolean improved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dba_activity_main);

        //PURCHASES CHECK
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);

        // Runs synchronously on the main thread before the delay is scheduled.
        dba_getInfo();

        //LOADING
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both branches close the billing connection and finish this activity, so the back
                // button does not return to the splash screen.
                if (improved) {
                    billingClient.endConnection();
                    Intent intent = new Intent(recalcitrance.this, waterflood.class);
                    startActivity(intent);
                    finish();
                } else {
                    billingClient.endConnection();
                    Intent intent = new Intent(recalcitrance.this, Dba_B_MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, dba_loadingTime);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            if (!list.isEmpty()) {
                for (Purchase purchase : list) {
                    // One matching purchased item is enough. Pending purchases, or purchases of
                    // other products, leave improved unchanged.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && purchase.getSkus().contains(improve_smth)) {
                        improved = true;
                    }
                }
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only subscriptions are queried, so a one-time purchase with the same product id
            // would not set improved.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    private void dba_getInfo() {
        Dba_Helper dba_helper = Dba_Helper.getInstance(this);
        ArrayList<JSONObject> dba_mods = dba_helper.dba_getAll();
        // The asset is loaded only when the table is empty, so the database is filled once.
        if (dba_mods == null || dba_mods.isEmpty()) {
            try {
                dba_is = getAssets().open("lizard.json");
                // available() is taken as the full asset length, and a single read fills the
                // buffer.
                int size = dba_is.available();
                byte[] buffer = new byte[size];
                dba_is.read(buffer);
                dba_is.close();
                String json = new String(buffer, "UTF-8");
                dba_json = new JSONObject(json);
                // Exactly 20 entries are read, keyed "0" to "19" inside the "15-_list" object. A
                // missing key throws, and the empty catch then skips the save entirely.
                for (int i = 0; i < 20; i++) {
                    JSONObject object = dba_json.getJSONObject("15-_list").getJSONObject("" + i);
                    object.put("fav", 0);
                    dba_mods.add(object);
                }
                dba_helper.dba_save(dba_mods);
            } catch (Exception e) {
            }
        }
    }

}
