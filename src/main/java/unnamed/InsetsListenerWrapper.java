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

        // Variable names do not match their values. Insets.of below receives left, the
        // delegate's top, right and bottom, in that order.
        int left = insets.getSystemWindowInsetTop();
        int right = delegate.updateTopInset(insets, null);
        // Insets are rebuilt only when the delegate's top differs from the system one.
        if (left != right) {
            int top = insets.getSystemWindowInsetLeft();
            int bottom = insets.getSystemWindowInsetRight();
            int bottom1 = insets.getSystemWindowInsetBottom();
            WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);
            builder.setSystemWindowInsets(Insets.of(top, right, bottom, bottom1));
            insets = builder.build();
        }

        if (Build.VERSION.SDK_INT >= 21) {
            WindowInsets platformInsets = insets.toWindowInsets();
            if (platformInsets != null) {
                WindowInsets applied = v.onApplyWindowInsets(platformInsets);
                // A new holder is made only when the view actually changed the insets.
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
