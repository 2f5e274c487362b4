package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Returns the drawable that the theme attribute attr refers to, or null. */
    public static Drawable resolveAttrDrawable(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the attribute's references are followed; a resourceId of 0 means
        // it holds a plain value, such as a color, which gives no drawable to load.
        if (!context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0)
            return null;
        return ContextCompat.getDrawable(context, value.resourceId);
    }
}
