package unnamed;

import androidx.fragment.app.DialogFragment;

/** Dialog fragment with the settings shared by the app's dialogs. */
public class BaseDialogFragment extends DialogFragment {
    public boolean cancelable;
    public CharSequence message;
    public Listener listener;

    /** Dismisses the dialog; with allowStateLoss it may run after the state was saved. */
    public void dismissInternal(boolean allowStateLoss, boolean fromOnDismiss) {
        // dismissAllowingStateLoss does not throw when called after onSaveInstanceState; dismiss
        // does.
        if (allowStateLoss)
            dismissAllowingStateLoss();
        else
            dismiss();
    }
}
