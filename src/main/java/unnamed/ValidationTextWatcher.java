/*
 * Bridges text edits to validation: only afterTextChanged acts, and it runs the layout's validate
 * only when validate-on-change is switched on; the other two callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import it.valrevan.common.textfield.TextInputLayout;

/** Validates the layout after each change of its text when validateOnTextChange is set. */
public final class ValidationTextWatcher implements TextWatcher {
    private final TextInputLayout layout;

    public ValidationTextWatcher(TextInputLayout layout) {
        this.layout = layout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The flag is read at each edit, so switching it later needs no new watcher.
        if (layout.getValidateOnTextChange())
            layout.validate();
    }
}
