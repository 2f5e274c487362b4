// Stand-in for BillingResult of the Play billing library, which is not rebuilt.
package unnamed;

/** The outcome of a billing request. */
public class BillingResult {
    /** Response code, 0 (OK) on success. */
    public int a;
    /** Debug message. */
    public String b;
}
