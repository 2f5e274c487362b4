/*
 * Shows an indeterminate spinner dialog while an AsyncTask calls resultSupplier on a worker thread
 * and stores its value in result. The task is built in onCreate and started once, on the first
 * onResume. When it finishes, the dialog is dismissed right away if the fragment is resumed.
 * Otherwise dismissPending is set, and the next onResume either dismisses at once or waits for the
 * host activity's ON_RESUME event through this LifecycleObserver. If the dialog is cancelable,
 * Back cancels the task, and the cancellation is reported on the UI thread through CancelRunnable.
 */
package it.valrevan.common.asynctask;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.activity.ComponentActivity;
import androidx.core.util.Supplier;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import unnamed.BaseDialogFragment;
import unnamed.CancelRunnable;

public final class AsyncTaskDialogFragment extends BaseDialogFragment implements LifecycleObserver {
    /**
     * Built in onCreate and executed by the first onResume; an AsyncTask can only be executed
     * once, so it is never restarted.
     */
    public AsyncTask<?, ?, ?> backgroundTask;
    /**
     * Called on the worker thread; the default supplier does no work.
     */
    public Supplier<? extends Object> resultSupplier = ResultSupplier.instance;

    /**
     * Assigned on the worker thread by doInBackground.
     */
    public Object result;
    /**
     * Cleared on the first onResume so later resumes never call execute again, which AsyncTask
     * would reject.
     */
    public boolean executeOnStart = true;
    /**
     * Set by onPostExecute when the task ends while the fragment is not resumed, then consumed by
     * onResume.
     */
    public boolean dismissPending;

    public AsyncTaskDialogFragment() {}

    // region Dialog creator/initializer

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);

        listener = null;

        // This listener consumes every key because it returns true. Back requests cancellation
        // with interruption and does not close the dialog itself.
        if (cancelable) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                        }
                    }
                    return true;
                }
            });
        }
        return dialog;
    }

    /**
     * Unregisters the observer first so a pending ON_RESUME registration cannot trigger a second
     * dismiss, and clears the flag before dismissing.
     */
    public final void dismissDialog() {
        ComponentActivity activity = getActivity();
        if (activity != null) {
            Lifecycle registry = activity.getLifecycle();
            if (registry != null) {
                registry.removeObserver(this);
            }
        }

        dismissPending = false;
        dismissInternal(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (executeOnStart) {
            executeOnStart = false;
            if (backgroundTask != null) {
                backgroundTask.execute();
            }
        } else if (dismissPending) {
            ComponentActivity activity = getActivity();
            if (activity != null && activity.getLifecycle() != null && activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                dismissDialog();
            } else {
                activity = getActivity();
                if (activity != null && activity.getLifecycle() != null) {
                    activity.getLifecycle().addObserver(this);
                }
            }
        }
    }

    /**
     * Reached only through the observer added in onResume; dismissDialog removes that observer
     * again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onActivityResumed() {
        dismissDialog();
    }

    // region Lifecycle Initialization

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the first onResume, so the executeOnStart branch finds a task to run.
        backgroundTask = new AsyncTask<Object, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Object... params) {
                try {
                    // If the supplier throws, result keeps its previous value and the exception
                    // propagates after the finally block.
                    result = resultSupplier.get();
                } finally {
                    // Report the cancellation on the UI thread
                    if (isCancelled()) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new CancelRunnable(AsyncTaskDialogFragment.this));
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // dismiss now, or on the next resume when the fragment is not resumed (its state
                // may be saved already)
                if (isResumed())
                    dismissDialog();
                else
                    dismissPending = true;
            }
        };
    }
}
