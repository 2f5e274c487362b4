// Stand-in for BillingFlowParams of the Play billing library, which is not rebuilt.
package unnamed;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

/** The settings of one purchase flow. */
public class BillingFlowParams {
    /** Whether the first item names its package. */
    public boolean a;
    /** Obfuscated account id. */
    public String b;
    /** SKU to replace. */
    public String c;
    /** Purchase token of the SKU to replace. */
    public String d;
    /** Obfuscated profile id. */
    public String e;
    /** Proration mode, 0 for none. */
    public int f;
    /** The items to buy. */
    public ArrayList<SkuDetails> g;
    /** Whether the purchase is made in VR. */
    public boolean h;
}
