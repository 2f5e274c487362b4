/*
 * Rewrites window insets before a view consumes them. The delegate chooses the top system-window
 * inset, and the insets are rebuilt with that top only when it differs from the incoming value. On
 * API 21 and later the view's own onApplyWindowInsets then runs on the result, and its output is
 * returned only if it changed anything.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public class InsetsListenerWrapper implements OnApplyWindowInsetsListener {
    public final WindowDelegate delegate;

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

        int systemTop = insets.getSystemWindowInsetTop();
        // The delegate receives the full insets plus a null second argument and returns the top
        // value to use.
        int top = delegate.updateTopInset(insets, null);
        // Left, right and bottom are carried over unchanged; when the returned top equals the
        // system top the original object passes through untouched.
        if (systemTop != top) {
            int left = insets.getSystemWindowInsetLeft();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);
            builder.setSystemWindowInsets(Insets.of(left, top, right, bottom));
            insets = builder.build();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowInsets platformInsets = insets.toWindowInsets();
            if (platformInsets != null) {
                WindowInsets applied = v.onApplyWindowInsets(platformInsets);
                // If the view gives back equal insets, the compat object built above is kept
                // instead of rewrapping the platform copy.
                if (!applied.equals(platformInsets)) {
                    insets = WindowInsetsCompat.toWindowInsetsCompat(applied);
                }
            }
        }
        return insets;
    }


    public InsetsListenerWrapper(WindowDelegate delegate) {
        this.delegate = delegate;
    }
}
