package unnamed;

import android.app.Activity;
import android.widget.Toast;

import java.util.List;

import it.valrevan.tftpcs.R;

/** The app's purchase listener: holds the activity and billing client of a purchase flow. */
public class PurchaseContext implements BillingClient.PurchasesUpdatedListener {
    public final Activity activity;
    public final BillingClient billingClient;

    public PurchaseContext(Activity activity) {
        this.activity = activity;
        billingClient = new BillingClientImpl(activity, this);
    }

    /** Tells the user when a donation did not go through; may be called from any thread. */
    @Override
    public void reportResult(BillingResult result, List purchases) {
        // Only a result that differs from OK is reported. The toast is posted to the UI thread, as
        // the call may come from another thread.
        if (result.a != BillingResponses.OK.a)
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    activity.getString(R.string.donation_failed, result.a), Toast.LENGTH_LONG).show());
    }
}
