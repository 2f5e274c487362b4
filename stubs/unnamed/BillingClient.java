// Stand-in for BillingClient of the Play billing library, which is not rebuilt.
package unnamed;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/** The app's link to the store's billing service. */
public abstract class BillingClient {
    /** Receives the outcome of purchase flows. */
    public interface PurchasesUpdatedListener {
        void reportResult(BillingResult result, List purchases);
    }

    public abstract void startConnection();

    public abstract void endConnection();

    public abstract boolean isReady();

    /** The store's details of one product. */
    public abstract SkuDetails querySkuDetails(String sku);
}
