/*
 * Wires validation into a text field. When the material layout gets its EditText, the custom
 * layout's text watcher is added to that EditText, so each edit reaches the watcher.
 */
package unnamed;

import it.valrevan.common.textfield.TextInputLayout;

/** Adds the layout's ValidationTextWatcher to the EditText attached to it. */
public final class EditTextAttachedListener
        implements com.google.android.material.textfield.TextInputLayout.OnEditTextAttachedListener {
    private final TextInputLayout layout;

    public EditTextAttachedListener(TextInputLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onEditTextAttached(com.google.android.material.textfield.TextInputLayout textInputLayout) {
        textInputLayout.getEditText().addTextChangedListener(layout.textWatcher);
    }
}
