// Stand-in for the store's billing service, which is not rebuilt: it describes any product asked
// about and takes no payments, so every buy request is answered unpaid unless a test has set a
// buy intent with answerNextBuyWith.
package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONObject;

public class BillingStore {
    private static PendingIntent nextBuyIntent;

    /** For tests only: the next buy request is answered OK with this intent under "BUY_INTENT". */
    public static synchronized void answerNextBuyWith(PendingIntent buyIntent) {
        nextBuyIntent = buyIntent;
    }

    /** The details of the product sku of packageName, as SkuDetails JSON. */
    public static String getSkuDetails(String packageName, String sku) {
        return "{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":\"€1.00\""
                + ",\"price_amount_micros\":1000000,\"price_currency_code\":\"EUR\",\"title\":"
                + JSONObject.quote(sku) + ",\"packageName\":" + JSONObject.quote(packageName) + "}";
    }

    /** Answers a buy request: unpaid (BILLING_UNAVAILABLE), or the buy intent a test has set. */
    public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, Bundle extraParams) {
        // apiVersion, type and extraParams are never read here, so every sku gets the same answer,
        // unlike the store's service.
        Bundle bundle = new Bundle();
        if (nextBuyIntent == null) {
            bundle.putInt("RESPONSE_CODE", 3);
            bundle.putString("DEBUG_MESSAGE", "The store takes no payment for " + sku + ".");
        } else {
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", nextBuyIntent);
            nextBuyIntent = null;
        }
        return bundle;
    }
}
