/*
 * Builds a dialog from public fields that the caller sets before showing it. onCreateDialog sets
 * the title and onCreateView shows message. onViewCreated then wires the two buttons, by default
 * to notifyPositiveClick and dismiss. After the dialog closes, isConfirmed tells whether the
 * positive path ran.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.valrevan.tftpcs.R;

/**
 * Dialog with a title, a body (by default the message) and the positive and negative buttons of
 * dialog_buttons. The positive button marks the dialog confirmed and hands it to the listener.
 */
public class GenericDialogFragment<T> extends BaseDialogFragment {
    public CharSequence title;
    public CharSequence positiveButtonText;
    public View.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public View.OnClickListener negativeButtonListener;
    public boolean showNegativeButton;
    /**
     * Only notifyPositiveClick sets this, so a dialog closed with the negative button or by
     * cancelling stays unconfirmed.
     */
    private boolean confirmed;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_dialog, container, false);
        ((TextView) root.findViewById(R.id.message)).setText(message);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button positive = view.findViewById(R.id.positive_button);
        if (positiveButtonText != null)
            positive.setText(positiveButtonText);
        // A custom positive listener replaces the default, so notifyPositiveClick and dismiss run
        // only if that listener calls them itself.
        positive.setOnClickListener(positiveButtonListener != null ? positiveButtonListener : v -> {
            notifyPositiveClick();
            dismiss();
        });

        Button negative = view.findViewById(R.id.negative_button);
        if (negativeButtonText != null)
            negative.setText(negativeButtonText);
        negative.setOnClickListener(negativeButtonListener != null ? negativeButtonListener : v -> dismiss());
        // The negative button shows when it is asked for or given its own text. For example, a
        // ConfirmDialog with neither set shows only the positive button.
        negative.setVisibility(showNegativeButton || negativeButtonText != null ? View.VISIBLE : View.GONE);
    }

    /** Marks the dialog confirmed and passes it to the listener, if any. */
    public void notifyPositiveClick() {
        confirmed = true;
        if (listener != null)
            listener.onResult(this);
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
