// Stand-in for Google Play's billing service (a device service, not rebuilt): the binder that the
// app's IABFragment binds with the billing BIND intent. It has its own price table for the
// seeded SKUs, owns nothing, and answers a buy as unpaid. Only a test's own call to pay() makes
// the next buy answer paid.
package device;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {

    static final Map<String, String> PRICES = new LinkedHashMap<>();
    static {
        PRICES.put("three_little_kites_mb", "$2.99");
        PRICES.put("moon_and_the_mouse_mb", "$2.99");
        PRICES.put("river_adventure_ch", "$3.99");
        PRICES.put("captain_pebble_01_cm", "$1.99");
        PRICES.put("captain_pebble_02_cm", "$1.99");
        PRICES.put("bedtime_collection", "$4.99");
    }

    static final String PURCHASE_SCREEN = "device.BILLING_PURCHASE_SCREEN";

    private final Context context;
    private String paidSku;
    private final List<ShadowActivity.IntentSenderRequest> answered = new ArrayList<>();

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /** For tests only: the next buy of this SKU answers paid. */
    public void pay(String sku) {
        paidSku = sku;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (PRICES.containsKey(sku)) {
                details.add(json("productId", sku, "type", type, "price", PRICES.get(sku)));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", PRICES.containsKey(sku) ? 0 : 4);
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // Always an empty list, with no item or signature lists, where Google Play lists what the
        // user owns.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return answer;
    }

    /**
     * Plays the purchase screen the activity opened with the BUY_INTENT (startIntentSenderForResult),
     * once: it closes with RESULT_CANCELED (unpaid), or with RESULT_OK and the purchase data, which
     * carries the developer payload given to getBuyIntent, when pay() named the SKU.
     */
    public boolean answerPurchase(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        if (request == null || answered.contains(request)) {
            return false;
        }
        Intent screen = Shadows.shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        if (!PURCHASE_SCREEN.equals(screen.getAction())) {
            return false;
        }
        answered.add(request);
        String sku = screen.getStringExtra("sku");
        if (!sku.equals(paidSku)) {
            shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            return true;
        }
        paidSku = null;
        // No INAPP_DATA_SIGNATURE is sent and purchaseState is a string, where Google Play signs
        // the data and gives the state as a number.
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json("productId", sku, "purchaseState", "0",
                        "developerPayload", screen.getStringExtra("developerPayload"))));
        return true;
    }

    private static String json(String... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
