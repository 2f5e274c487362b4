/*
 * Tests shared UI helpers under Robolectric: the progress dialog that runs a supplier off the UI
 * thread, the menu wrapper's caches, the insets listener with a top-inset delegate, the dropdown
 * selection listener, and ResultParcel's binder round trip. The dialog tests share ctl, which show
 * sets, so assertClosed and the lifecycle steps act on the activity hosting the latest dialog.
 * Each dialog test runs twice, once with the host active and once stopped or paused, to check that
 * a dismissal deferred while the host is inactive happens on the next resume.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.core.graphics.Insets;
import androidx.core.internal.view.SupportSubMenu;
import androidx.core.util.Supplier;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import it.valrevan.common.asynctask.AsyncTaskDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each show call, so later steps in a test refer to the latest host activity.
     */
    private ActivityController<BaseActivity> ctl;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call builds a new host activity, shows a cancelable dialog with the given supplier, and
     * idles so the fragment is added and its ProgressDialog is showing.
     */
    private AsyncTaskDialogFragment show(Supplier<Object> supplier) {
        ctl = Robolectric.buildActivity(BaseActivity.class).setup();
        AsyncTaskDialogFragment f = new AsyncTaskDialogFragment();
        f.cancelable = true;
        f.resultSupplier = supplier;
        f.show(ctl.get().getSupportFragmentManager(), "t");
        idle();
        assertTrue(f.getDialog() instanceof ProgressDialog && f.getDialog().isShowing());
        return f;
    }

    /**
     * Closed means the dialog window is hidden and the fragment has been removed from the manager.
     */
    private void assertClosed(Dialog d) {
        assertFalse(d.isShowing());
        assertNull(ctl.get().getSupportFragmentManager().findFragmentByTag("t"));
    }

    /** The dialog closes when the task ends, or on the next resume if the activity was stopped. */
    @Test
    public void asyncTaskDialogRunsSupplierOffUiThreadThenCloses() throws Exception {
        // When stopped, the host goes through pause, saveInstanceState and stop before the
        // supplier is released, so the task ends after the state was saved.
        for (boolean stopped : new boolean[]{false, true}) {
            Thread[] ran = new Thread[1];
            Semaphore go = new Semaphore(0);
            AsyncTaskDialogFragment f = show(() -> {
                // The supplier blocks on go, so the test controls exactly when the task ends
                // relative to the lifecycle steps.
                go.acquireUninterruptibly();
                ran[0] = Thread.currentThread();
                return "done";
            });
            Dialog d = f.getDialog();
            if (stopped) ctl.pause().saveInstanceState(new Bundle()).stop();
            go.release();
            // Waits for the background work; the completion callback is still queued on the main
            // looper at this point.
            f.backgroundTask.get();
            // Before idling, the dialog shows only when the host was not stopped, because stopping
            // the host hid it.
            assertEquals(!stopped, d.isShowing());
            idle();
            assertNotSame(Looper.getMainLooper().getThread(), ran[0]);
            assertEquals("done", f.result);
            // When stopped, the result is stored but the dismissal is held in dismissPending;
            // restart and resume then carry it out.
            assertEquals(stopped, f.dismissPending);
            if (stopped) {
                ctl.restart().resume();
                idle();
            }
            assertClosed(d);
        }
    }

    /** Back cancels the task; the dialog closes at once, or on the next resume if paused. */
    @Test
    public void backCancelsTaskAndDialogStillCloses() throws Exception {
        for (boolean paused : new boolean[]{false, true}) {
            // started tells the test the supplier is running; ended is counted down by a task
            // queued after it on the serial executor.
            CountDownLatch started = new CountDownLatch(1), ended = new CountDownLatch(1);
            AsyncTaskDialogFragment f = show(() -> {
                started.countDown();
                try {
                    // Blocks on a latch that nothing counts down, so the supplier returns only
                    // when its thread is interrupted.
                    new CountDownLatch(1).await();
                } catch (InterruptedException ignored) {
                }
                return null;
            });
            Dialog d = f.getDialog();
            assertTrue(started.await(5, SECONDS));
            // A full back press, down then up, must be consumed by the dialog.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                assertTrue(d.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK)));
            // Cancellation happens at once, but the dialog stays up until the task's end is
            // handled on the main looper.
            assertTrue(f.backgroundTask.isCancelled());
            assertTrue(d.isShowing());
            if (paused) ctl.pause();
            // SERIAL_EXECUTOR runs one task at a time in order, so ended fires only after the work
            // queued before it has returned.
            AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
            assertTrue(ended.await(5, SECONDS));
            idle();
            // When paused, the end is recorded in dismissPending and the dialog stays visible
            // until resume.
            assertEquals(paused, f.dismissPending);
            if (paused) {
                assertTrue(d.isShowing());
                ctl.resume();
                idle();
            }
            assertClosed(d);
        }
    }

    /**
     * A sub-menu that also implements SupportSubMenu, so the wrapper gives it a SubMenuAdapter.
     */
    static class SupportSub extends SubMenuBuilder implements SupportSubMenu {
        SupportSub(MenuBuilder menu, MenuItemImpl item) {
            super(menu.getContext(), menu, item);
        }
    }

    /**
     * Wrapping the same support item or sub-menu twice returns the cached wrapper. The sub-menu's
     * header item is a different item and gets its own wrapper. A wrapper passed back in comes
     * back unchanged.
     */
    @Test
    public void menuWrapperCachesOneWrapperPerSupportItem() {
        MenuBuilder menu = new MenuBuilder(context);
        MenuItem item = menu.add("a");
        SubMenu sub = new SupportSub(menu, (MenuItemImpl) menu.add("s"));
        // An empty anonymous subclass, so the caching methods can be called directly.
        MenuWrapper w = new MenuWrapper(context) {};
        MenuItem wi = w.getMenuItemWrapper(item);
        SubMenu ws = w.getSubMenuWrapper(sub);
        assertTrue(wi instanceof MenuItemWrapperICS && ws instanceof SubMenuAdapter);
        assertEquals("a", wi.getTitle());
        assertSame(wi, w.getMenuItemWrapper(item));
        assertSame(ws, w.getSubMenuWrapper(sub));
        assertNotSame(wi, w.getMenuItemWrapper(sub.getItem()));
        assertSame(wi, w.getMenuItemWrapper(wi));
        assertSame(ws, w.getSubMenuWrapper(ws));
    }

    /** The view sees the delegate's top inset, and what it returns is what comes back. */
    @Test
    public void insetsTopReplacedByDelegateThenAppliedByView() {
        // System window insets are left 1, top 2, right 3 and bottom 4; the delegate below always
        // answers 9.
        WindowInsetsCompat in = new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build();
        WindowInsets[] seen = new WindowInsets[1];
        View v = new View(context) {
            @Override
            public WindowInsets onApplyWindowInsets(WindowInsets insets) {
                seen[0] = insets;
                // Consuming all system window insets gives a result with none left, so the test
                // can tell the view's result apart from the input.
                return insets.consumeSystemWindowInsets();
            }
        };
        WindowInsetsCompat out = new InsetsListenerWrapper((insets, rect) -> 9).onApplyWindowInsets(v, in);
        assertEquals(Insets.of(1, 9, 3, 4), WindowInsetsCompat.toWindowInsetsCompat(seen[0]).getSystemWindowInsets());
        assertEquals(Insets.NONE, out.getSystemWindowInsets());
        // out differs from in, so the listener returned the view's result and not its input.
        assertNotEquals(in, out);
    }

    @Test
    public void dropdownSelectionShownAgainOnlyForRealPosition() {
        // The flag stays set for position -1 and is cleared for real position 1; a popup whose
        // list was never set must not throw.
        DropdownPopup popup = new DropdownPopup();
        DropdownListView list = popup.dropDownList = new DropdownListView(context);
        list.setListSelectionHidden(true);
        DropdownItemSelectedListener l = new DropdownItemSelectedListener(popup);
        // -1 is AdapterView's invalid position, so the hidden selection stays hidden and the list
        // is in touch mode.
        l.onItemSelected(list, null, -1, -1);
        assertTrue(list.listSelectionHidden && list.isInTouchMode());
        l.onItemSelected(list, null, 1, 1);
        assertFalse(list.listSelectionHidden);
        // A fresh popup whose dropDownList was never assigned; the call must return without
        // throwing.
        new DropdownItemSelectedListener(new DropdownPopup()).onItemSelected(list, null, 1, 1);
    }

    @Test
    public void resultParcelCarriesReceiverBinder() {
        Binder plain = new Binder();
        Parcel p = Parcel.obtain();
        // Writes a null binder, then a plain Binder. Reading back in order gives a parcel with no
        // receiver, then one whose receiver is a proxy around the plain binder.
        p.writeStrongBinder(null);
        p.writeStrongBinder(plain);
        p.setDataPosition(0);
        ResultParcel none = ResultParcel.CREATOR.createFromParcel(p);
        assertNull(none.receiver);
        IResultReceiver remote = ResultParcel.CREATOR.createFromParcel(p).receiver;
        assertTrue(remote instanceof IResultReceiver.Stub.Proxy);
        assertSame(plain, remote.asBinder());
        // Writing the receiverless parcel gives it a local Stub receiver, and reading that binder
        // back in the same process yields that very object.
        p.setDataPosition(0);
        none.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertTrue(none.receiver instanceof IResultReceiver.Stub);
        assertSame(none.receiver, ResultParcel.CREATOR.createFromParcel(p).receiver);
        p.recycle();
    }
}
