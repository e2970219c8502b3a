// Stand-in for Yahoo! MobileInsight's MIPurchaseEvent (jp.co.yahoo.android.mobileinsight.defaultevent).
// Only the members the app calls (util/YahooMobileinsightManager); the values are kept for reading.
package jp.co.yahoo.android.mobileinsight.defaultevent;

import jp.co.yahoo.android.mobileinsight.MICurrency;

/**
 * A purchase event for {@link jp.co.yahoo.android.mobileinsight.MobileInsight#addEvent}.
 */
public class MIPurchaseEvent {
    public final MICurrency currency;
    public final MIEventItems item;
    public volatile boolean newCustomer;
    public volatile String in;
    public volatile String out;
    public volatile String id;

    public MIPurchaseEvent(MICurrency currency, MIEventItems item) {
        this.currency = currency;
        this.item = item;
    }

    public void setNewCustomer(boolean newCustomer) {
        this.newCustomer = newCustomer;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public void setOut(String out) {
        this.out = out;
    }

    public void setId(String id) {
        this.id = id;
    }
}
