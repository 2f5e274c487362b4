// Stand-in for SkuDetails of the Play billing library, which is not rebuilt: one product's
// details as the store describes them in JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    /** The JSON text the store sent. */
    public final String a;
    /** The same, parsed. */
    public final JSONObject b;

    public SkuDetails(String json) throws JSONException {
        a = json;
        b = new JSONObject(json);
    }

    /** The product id (SKU). */
    public String b() {
        return b.optString("productId");
    }

    /** The product type, "inapp" or "subs". */
    public String c() {
        return b.optString("type");
    }

    /** The package name the product belongs to. */
    public String d() {
        return b.optString("packageName");
    }

    @Override
    public String toString() {
        return "SkuDetails: ".concat(a);
    }
}
