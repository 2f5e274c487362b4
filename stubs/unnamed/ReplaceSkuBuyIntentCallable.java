// Stand-in for the replace-SKU buy-intent request of the Play billing library, which is not
// rebuilt; it asks BillingStore, the stand-in of the store.
package unnamed;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ReplaceSkuBuyIntentCallable implements Callable<Bundle> {
    final BillingClientImpl client;
    final BillingFlowParams params;
    final SkuDetails skuDetails;

    public ReplaceSkuBuyIntentCallable(BillingClientImpl client, BillingFlowParams params, SkuDetails skuDetails) {
        this.client = client;
        this.params = params;
        this.skuDetails = skuDetails;
    }

    /** Asks with API 5 for a subscription that replaces params.c. */
    @Override
    public Bundle call() {
        Bundle extraParams = new Bundle();
        extraParams.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(params.c)));
        return BillingStore.getBuyIntent(5, client.e.getPackageName(), skuDetails.b(), "subs", extraParams);
    }
}
