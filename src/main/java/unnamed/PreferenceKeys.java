package unnamed;

import android.content.SharedPreferences;
import android.widget.TextView;

/** Builds the preference keys of a profile and stores form fields under them. */
public final class PreferenceKeys {
    private PreferenceKeys() {
    }

    public static String key(String label, String suffix) {
        // No separator is added: key("home", "_port") gives "home_port".
        return label + suffix;
    }

    /** Stores the view's text under key and returns the key of the next field. */
    public static String putText(TextView view, SharedPreferences.Editor editor, String key, String label,
                                 String nextSuffix) {
        editor.putString(key, view.getText().toString());
        return key(label, nextSuffix);
    }

    /** Appends the extension, with its dot, to the file name. */
    public static String withExtension(String fileName, String extension) {
        // withExtension("log", "txt") and withExtension("log", ".txt") both give "log.txt".
        return extension.startsWith(".") ? fileName + extension : fileName + "." + extension;
    }
}
