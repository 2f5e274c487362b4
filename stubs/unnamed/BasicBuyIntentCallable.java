// Stand-in for the basic buy-intent request of the Play billing library, which is not rebuilt;
// it asks BillingStore, the stand-in of the store.
package unnamed;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class BasicBuyIntentCallable implements Callable<Bundle> {
    final BillingClientImpl client;
    final SkuDetails skuDetails;
    final String skuType;

    public BasicBuyIntentCallable(BillingClientImpl client, SkuDetails skuDetails, String skuType) {
        this.client = client;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
    }

    /** Asks with API 3, without extra params. */
    @Override
    public Bundle call() {
        return BillingStore.getBuyIntent(3, client.e.getPackageName(), skuDetails.b(), skuType, null);
    }
}
