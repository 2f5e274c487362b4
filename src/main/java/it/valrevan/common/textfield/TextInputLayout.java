/*
 * Extends the Material text input layout with an optional required-field check and plain-string
 * text access. setValidator installs or clears the check and resets the error. validate, and its
 * inverse isInvalid, decide whether the field is blank and show or clear the error message.
 * setUnchangedHint keeps the field's current hint and replaces it with a new one.
 */
package it.valrevan.common.textfield;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import it.valrevan.tftpcs.R;

import unnamed.EditTextAttachedListener;
import unnamed.RequiredValidator;
import unnamed.ValidationTextWatcher;

public final class TextInputLayout extends com.google.android.material.textfield.TextInputLayout {

    /**
     * A non-null validator turns on the required-field check in validate.
     */
    public TextInputLayout.Validator validator;
    /**
     * The hint the field had before setUnchangedHint replaced it; "" if it had none.
     */
    public CharSequence unchangedHint;
    public boolean validateOnTextChange;
    public final ValidationTextWatcher textWatcher = new ValidationTextWatcher(this);
    public boolean hintEnabled;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnEditTextAttachedListener(new EditTextAttachedListener(this));
        hintEnabled = true;
    }

    /**
     * Returns false only when a validator is set, the text is blank and the error string could be
     * loaded; every other path clears the error and returns true. Example: "  " fails, "a b"
     * passes.
     */
    public final boolean validate() {
        TextInputLayout.Validator validator = this.validator;
        if (validator != null) {
            EditText editText = getEditText();
            // Any installed validator must be a RequiredValidator; another type makes this cast
            // throw ClassCastException.
            RequiredValidator requiredValidator = (RequiredValidator) validator;
            String text = null;
            CharSequence charSequence = null;
            if (editText != null) {
                charSequence = editText.getText();
            }
            // Null, empty or only whitespace / space characters counts as empty
            boolean empty = true;
            if (charSequence != null) {
                for (int i = 0; i < charSequence.length(); i++) {
                    char c = charSequence.charAt(i);
                    // isSpaceChar also catches non-breaking spaces, which isWhitespace excludes,
                    // so a field holding only U+00A0 still counts as empty.
                    if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                        empty = false;
                        break;
                    }
                }
            }
            if (empty) {
                if (editText != null) {
                    Context context = editText.getContext();
                    if (context != null) {
                        text = context.getString(R.string.error_mandatory_field);
                    }
                }
                // Without a context no message can be loaded, so a blank field is then treated as
                // valid.
                if (text != null) {
                    setError(text);
                    return false;
                }
            }
        }
        setError("");
        return true;
    }

    // Returns true when the field fails validation
    public final boolean isInvalid() {
        return !validate();
    }

    /**
     * Clearing the validator also forces validateOnTextChange off, whatever was passed in.
     */
    public final void setValidator(TextInputLayout.Validator validator, boolean validateOnTextChange) {
        this.validator = validator;
        if (validator != null) {
            this.validateOnTextChange = validateOnTextChange;
        } else {
            this.validateOnTextChange = false;
        }
        setError("");
    }

    /**
     * Returns "" rather than null when no EditText is attached.
     */
    public final String getText() {
        EditText editText = getEditText();
        if (editText != null) {
            Editable text = editText.getText();
            if (text != null) {
                String str = text.toString();
                if (str != null) {
                    return str;
                }
            }
        }
        return "";
    }

    public final boolean getValidateOnTextChange() {
        return validateOnTextChange;
    }

    public final void setText(String value) {
        EditText editText = getEditText();
        if (editText != null) {
            editText.setText(value);
        }
    }

    public final void setUnchangedHint(String value) {
        CharSequence charSequence;
        // hintEnabled is turned off before the current hint is saved, so the field is marked as no
        // longer using its own hint.
        hintEnabled = false;
        EditText editText = getEditText();
        if ((editText == null) || ((charSequence = editText.getHint()) == null)) {
            charSequence = "";
        }
        unchangedHint = charSequence;
        EditText editText1 = getEditText();
        if (editText1 != null) {
            editText1.setHint(value);
        }
    }

    public final void setValidateOnTextChange(boolean value) {
        validateOnTextChange = value;
    }

    public interface Validator {
    }

}
