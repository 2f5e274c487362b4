// Stand-in for the BillingClient implementation of the Play billing library, which is not
// rebuilt; it talks to BillingStore, the stand-in of the store.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

public class BillingClientImpl extends BillingClient {
    /** Connection state: 0 disconnected, 2 connected, 3 closed. */
    public int a;
    /** Library version sent with buy requests. */
    public String b = "3.0.3";
    /** Holds the purchase listener. */
    public final ListenerManager d;
    public final Context e;
    /** Service features: subscriptions, subscription update, extra params, pending purchases enabled,
     *  offer id tokens, API 15 with package name, multi-item purchases, pending purchases supported. */
    public boolean h, i, k, m, p, q, r, s;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The library's chain from the client to the purchase listener. */
    public static class ListenerManager {
        public final ListenerReceiver b;

        ListenerManager(PurchasesUpdatedListener listener) {
            b = new ListenerReceiver(listener);
        }
    }

    public static class ListenerReceiver {
        public final PurchasesUpdatedListener a;

        ListenerReceiver(PurchasesUpdatedListener listener) {
            a = listener;
        }
    }

    public BillingClientImpl(Context context, PurchasesUpdatedListener listener) {
        e = context.getApplicationContext();
        d = new ListenerManager(listener);
        // Pending purchases are enabled, as the library asks of every app
        m = true;
    }

    /** Connects at once: the stand-in store is in-process and supports every feature. */
    @Override
    public void startConnection() {
        // The library binds to the store's service and reports through a listener instead.
        h = i = k = p = q = r = s = true;
        a = 2;
    }

    @Override
    public void endConnection() {
        a = 3;
        executor.shutdownNow();
    }

    @Override
    public boolean isReady() {
        return a == 2;
    }

    @Override
    public SkuDetails querySkuDetails(String sku) {
        // The library offers only an asynchronous query with a listener; this answers on the
        // caller's thread.
        try {
            return new SkuDetails(BillingStore.getSkuDetails(e.getPackageName(), sku));
        } catch (JSONException ex) {
            // The store always answers in well-formed JSON
            throw new IllegalStateException(ex);
        }
    }

    /** Reports a result to the purchase listener. */
    public void e(BillingResult result) {
        d.b.a.reportResult(result, null);
    }

    /** Runs the request on the executor; near the timeout it is cancelled and onTimeout, if any, runs. */
    public Future f(Callable callable, long timeout, Runnable onTimeout) {
        Future future = executor.submit(callable);
        handler.postDelayed(() -> {
            if (!future.isDone()) {
                future.cancel(true);
                if (onTimeout != null)
                    onTimeout.run();
            }
        }, (long) (timeout * 0.95));
        return future;
    }
}
