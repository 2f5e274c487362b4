// Stand-in for the logging helper of the Play billing library, which is not rebuilt.
package unnamed;

import android.os.Bundle;
import android.util.Log;

/** Logs for the billing client and reads the response of the store's bundles. */
public class BillingLogger {
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /** The bundle's "RESPONSE_CODE"; a bundle without one counts as OK. */
    public static int getResponseCode(Bundle bundle, String tag) {
        if (!bundle.containsKey("RESPONSE_CODE"))
            Log.v(tag, "getResponseCodeFromBundle() got null response code, assuming OK");
        return bundle.getInt("RESPONSE_CODE");
    }

    /** The bundle's "DEBUG_MESSAGE", or "". */
    public static String getResponseMessage(Bundle bundle, String tag) {
        return bundle.getString("DEBUG_MESSAGE", "");
    }
}
