// Stand-in for the result constants of the Play billing library, which is not rebuilt.
package unnamed;

/** The fixed results the library reports, with the usual billing response codes. */
public class BillingResponses {
    public static final BillingResult OK = result(0, "");
    public static final BillingResult ERROR = result(6, "An internal error occurred.");
    public static final BillingResult SERVICE_TIMEOUT = result(-3, "Timeout communicating with service.");
    public static final BillingResult SUBSCRIPTIONS_NOT_SUPPORTED = result(-2, "Client does not support subscriptions.");
    public static final BillingResult SUBSCRIPTIONS_UPDATE_NOT_SUPPORTED = result(-2, "Client does not support subscriptions update.");
    public static final BillingResult EXTRA_PARAMS_NOT_SUPPORTED = result(-2, "Client does not support extra params.");
    public static final BillingResult ITEM_OFFER_NOT_SUPPORTED = result(-2, "Client does not support offer id token.");
    public static final BillingResult MULTI_ITEM_NOT_SUPPORTED = result(-2, "Client does not support multi-item purchases.");

    static BillingResult result(int code, String message) {
        BillingResult result = new BillingResult();
        result.a = code;
        result.b = message;
        return result;
    }
}
