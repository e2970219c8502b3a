// Stand-in for Yahoo! MobileInsight's MIEventItems (jp.co.yahoo.android.mobileinsight.defaultevent).
// Only the constructor the app calls (util/YahooMobileinsightManager); the values are kept for
// reading.
package jp.co.yahoo.android.mobileinsight.defaultevent;

/**
 * A purchased item.
 */
public class MIEventItems {
    public final String code;
    /** Unit price. */
    public final int price;
    public final int quantity;

    public MIEventItems(String code, int price, int quantity) {
        this.code = code;
        this.price = price;
        this.quantity = quantity;
    }
}
