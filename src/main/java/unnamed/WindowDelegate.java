package unnamed;

import android.graphics.Rect;

import androidx.core.view.WindowInsetsCompat;

/** Handed to InsetsListenerWrapper by its caller; decides the top inset the view gets. */
public interface WindowDelegate {
    /** Returns the top inset to use for the given insets; rect may be null. */
    int updateTopInset(WindowInsetsCompat insets, Rect rect);
}
