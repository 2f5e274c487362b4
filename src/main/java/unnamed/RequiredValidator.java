package unnamed;

import it.valrevan.common.textfield.TextInputLayout;

/**
 * Marks a field as mandatory: TextInputLayout.validate then rejects empty or blank text with the
 * mandatory-field error.
 */
public class RequiredValidator implements TextInputLayout.Validator {
}
