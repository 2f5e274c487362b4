package unnamed;

import it.valrevan.common.asynctask.AsyncTaskDialogFragment;

/**
 * Run on the UI thread when the dialog's task was cancelled: dismisses the dialog at once when
 * the fragment is resumed, otherwise leaves the dismiss to its next onResume.
 */
public final class CancelRunnable implements Runnable {
    public final AsyncTaskDialogFragment fragment;

    public CancelRunnable(AsyncTaskDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isResumed()) {
            fragment.dismissDialog();
        } else {
            // The flag is written on the UI thread, the same thread that runs the fragment's
            // lifecycle calls.
            fragment.dismissPending = true;
        }
    }
}
