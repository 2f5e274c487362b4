/*
 * Tests donations from the main menu and the purchase flow directly. The store's next buy answer
 * is set through a static call and cleared after each test, so one test's answer cannot reach the
 * next. The menu test picks the second list item and expects a toast with code 3, no started
 * activity, a billing log naming donate_lunch, the dialog gone and the billing connection ended.
 * The flow test runs PurchaseFlowTask with a recording PurchaseContext through four cases: not
 * connected, unsupported subscription, a buy intent, and a refusal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.valrevan.tftpcs.Host;
import it.valrevan.tftpcs.MainActivity;
import it.valrevan.tftpcs.R;

/** The Donate menu item: the dialog, the purchase flow against the store stand-in, the user's message. */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {
    @After
    public void clearStore() {
        BillingStore.answerNextBuyWith(null);
    }

    @Test
    public void donateMenuItemRunsPurchaseAndTellsUserItFailed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.donate));
        Host.idle();
        DonateDialog dialog = (DonateDialog) activity.getSupportFragmentManager().findFragmentByTag("DDF");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        String[] donations = {"Coffee", "Lunch", "Dinner"};
        assertEquals(donations.length, list.getCount());
        for (int i = 0; i < donations.length; i++)
            assertEquals(donations[i], list.getItemAtPosition(i));
        // Position 1 is Lunch; its product id donate_lunch must appear in the billing log.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Host.idle();
        // No buy answer was set, so the purchase fails and the user sees the code in a toast;
        // nothing is started.
        assertEquals("The donation did not go through (code 3)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(log -> log.msg.contains("\"productId\":\"donate_lunch\"")));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DDF"));
        // The dialog's billing connection is ended after the failure.
        assertFalse(dialog.purchaseContext.billingClient.isReady());
    }

    /** Not ready comes before any other check; no failure asks the store; a buy intent goes to the proxy. */
    @Test
    public void purchaseFlowReportsFailuresOrHandsBuyIntentToProxy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<BillingResult> results = new ArrayList<>();
        // Records each reported result and checks that every report carries null purchases, then
        // lets the base class report as usual.
        PurchaseContext context = new PurchaseContext(activity) {
            @Override
            public void reportResult(BillingResult result, List purchases) {
                assertNull(purchases);
                results.add(result);
                super.reportResult(result, purchases);
            }
        };
        BillingClientImpl client = (BillingClientImpl) context.billingClient;
        SkuDetails subs = new SkuDetails("{\"productId\":\"s\",\"type\":\"subs\",\"packageName\":\"p\"}");
        PendingIntent buy = PendingIntent.getActivity(activity, 0, new Intent("BUY"), PendingIntent.FLAG_IMMUTABLE);
        // The buy answer is set before the first two runs; both fail before asking the store, so
        // the answer is still unused when coffee runs below.
        BillingStore.answerNextBuyWith(buy);
        // The client is not connected yet, so this run reports ERROR before anything else is
        // checked.
        new PurchaseFlowTask(context, null, subs, null).run();
        client.startConnection();
        client.h = false;
        // Now connected, the subscription item is reported as SUBSCRIPTIONS_NOT_SUPPORTED; neither
        // failure started an activity.
        new PurchaseFlowTask(context, null, subs, null).run();
        assertEquals(Arrays.asList(BillingResponses.ERROR, BillingResponses.SUBSCRIPTIONS_NOT_SUPPORTED), results);
        assertNull(shadowOf(activity).getNextStartedActivity());

        SkuDetails coffee = client.querySkuDetails("donate_coffee");
        new PurchaseFlowTask(context, null, coffee, null).run();
        // The store answered with buy, so the flow starts the billing proxy activity carrying that
        // same PendingIntent under BUY_INTENT, and no result is reported.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), started.getComponent().getClassName());
        assertSame(buy, started.getParcelableExtra("BUY_INTENT"));
        assertEquals(2, results.size());

        // The buy answer was used up, so this run gets a refusal with its own message, reported
        // after idling; each of the three results also showed a toast.
        new PurchaseFlowTask(context, null, coffee, null).run();
        Host.idle();
        assertEquals(3, results.size());
        assertEquals(3, results.get(2).a);
        assertEquals("The store takes no payment for donate_coffee.", results.get(2).b);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, ShadowToast.shownToastCount());
        // Ends the connection opened above.
        client.endConnection();
    }
}
