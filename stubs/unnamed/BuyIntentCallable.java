// Stand-in for the extra-params buy-intent request of the Play billing library, which is not
// rebuilt; it asks BillingStore, the stand-in of the store.
package unnamed;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class BuyIntentCallable implements Callable<Bundle> {
    final BillingClientImpl client;
    final int apiVersion;
    final SkuDetails skuDetails;
    final String skuType;
    final Bundle extraParams;

    public BuyIntentCallable(BillingClientImpl client, int apiVersion, SkuDetails skuDetails, String skuType,
            BillingFlowParams params, Bundle extraParams) {
        this.client = client;
        this.apiVersion = apiVersion;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
        this.extraParams = extraParams;
    }

    @Override
    public Bundle call() {
        return BillingStore.getBuyIntent(apiVersion, client.e.getPackageName(), skuDetails.b(), skuType, extraParams);
    }
}
