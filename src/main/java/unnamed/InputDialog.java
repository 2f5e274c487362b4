/*
 * Dialog that asks for one line of text and reports it through the listener given to newInstance
 * when the user confirms. onCreateView inflates the layout and sets up the hint, the enter key,
 * the optional required-field validator and the OK and Cancel buttons. It also asks for the soft
 * keyboard to stay visible. getInputText then reads the entered text.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import it.valrevan.common.textfield.TextInputLayout;
import it.valrevan.tftpcs.R;

public class InputDialog extends GenericDialogFragment<InputDialog> {
    public TextInputLayout inputLayout;
    public String hint;
    public boolean required;

    public InputDialog() {
        super();
    }

    /**
     * Fields are set on the instance rather than passed to a constructor; dialogs made here always
     * have required set to true.
     */
    public static InputDialog newInstance(String title, String hint, Listener<InputDialog> l) {
        InputDialog dlg = new InputDialog();
        dlg.title = title;
        dlg.hint = hint;
        dlg.listener = l;
        dlg.required = true;
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root;

        root = inflater.inflate(R.layout.input_dialog, container, false);

        inputLayout = root.findViewById(R.id.input);
        // With no hint, whether null or empty, the hint is turned off rather than shown blank.
        if (TextUtils.isEmpty(hint))
            inputLayout.setHintEnabled(false);
        else
            inputLayout.setHint(hint);

        inputLayout.requestFocus();
        // pressing enter acts as the positive button
        inputLayout.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The enter key's release clicks the positive button once; both key down and key
                // up are consumed so no newline is typed.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        root.findViewById(R.id.positive_button).performClick();
                    return true;
                } else
                    return false;
            }
        });

        // The validator is installed only for required dialogs, matching the isInvalid check in
        // the positive button listener.
        if (required)
            inputLayout.setValidator(new RequiredValidator(), true);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener fires and the dialog closes when the field is not required, or when
                // isInvalid returns false for a required field.
                if (!required || !inputLayout.isInvalid()) {
                    notifyPositiveClick();
                    dismiss();
                }
            }
        };

        positiveButtonText = getString(R.string.ok);
        positiveButtonListener = l;
        negativeButtonText = getString(R.string.cancel);
        // A null listener is set for Cancel, so no callback of this class runs for it.
        negativeButtonListener = null;

        Window window = getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return root;
    }

    public String getInputText() {
        // Returns an empty string, not null, when called before onCreateView has set inputLayout.
        return inputLayout != null ? inputLayout.getText() : "";
    }

}
