package unnamed;

import android.content.Context;

import it.valrevan.tftpcs.R;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** True on large screens, where the screens show their own bar. */
    public static boolean isTablet(Context context) {
        // Read from resources, so the answer follows the current configuration.
        return context.getResources().getBoolean(R.bool.large_layout);
    }
}
