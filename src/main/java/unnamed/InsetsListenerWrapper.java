package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.concurrent.atomic.AtomicInteger;

public class InsetsListenerWrapper implements WindowInsetsListener {
    public final WindowDelegate delegate;

    @Override
    public WindowInsetsHolder onApplyWindowInsets(View v, WindowInsetsHolder insets) {

        // Variable names do not match their values. InsetValues.of below receives left, the
        // delegate's top, right and bottom, in that order.
        int left = insets.getSystemWindowInsetTop();
        int right = delegate.updateTopInset(insets, null);
        // Insets are rebuilt only when the delegate's top differs from the system one.
        if (left != right) {
            int top = insets.getSystemWindowInsetLeft();
            int bottom = insets.getSystemWindowInsetRight();
            int bottom1 = insets.getSystemWindowInsetBottom();
            WindowInsetsHolder.Builder builder;
            if (Build.VERSION.SDK_INT >= 29) {
                builder = new WindowInsetsHolder.Api29Builder(insets);
            } else if (Build.VERSION.SDK_INT >= 20) {
                builder = new WindowInsetsHolder.Api20Builder(insets);
            } else {
                builder = new WindowInsetsHolder.Builder(insets);
            }
            builder.setSystemWindowInsets(InsetValues.of(top, right, bottom, bottom1));
            insets = builder.build();
        }

        // reading the field makes sure ViewSupport is initialized
        AtomicInteger nextId = ViewSupport.nextGeneratedId;
        if (Build.VERSION.SDK_INT >= 21) {
            WindowInsets platformInsets = insets.toWindowInsets();
            if (platformInsets != null) {
                WindowInsets applied = v.onApplyWindowInsets(platformInsets);
                // A new holder is made only when the view actually changed the insets.
                if (!applied.equals(platformInsets)) {
                    insets = new WindowInsetsHolder(applied);
                }
            }
        }
        return insets;
    }


    public InsetsListenerWrapper(WindowDelegate delegate) {
        this.delegate = delegate;
    }
}
