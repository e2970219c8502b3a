// Stand-in for Yahoo! MobileInsight's MobileInsight (jp.co.yahoo.android.mobileinsight), an
// analytics service no machine here reaches. Only the members the app calls
// (util/YahooMobileinsightManager); nothing is sent, init, events and user data are recorded in this
// process.
package jp.co.yahoo.android.mobileinsight;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.yahoo.android.mobileinsight.defaultevent.MIPurchaseEvent;

/**
 * Records what the app gives the analytics service.
 */
public final class MobileInsight {
    /** What init was given last; null before init. */
    public static volatile String appId;
    public static volatile String appSecret;
    /** Events added so far, oldest first. */
    public static final List<MIPurchaseEvent> events =
            Collections.synchronizedList(new ArrayList<MIPurchaseEvent>());
    private static volatile MIUserData userData = new MIUserData();

    private MobileInsight() {
    }

    public static void init(Application application, String appId, String appSecret) {
        MobileInsight.appId = appId;
        MobileInsight.appSecret = appSecret;
    }

    public static void addEvent(MIPurchaseEvent event) {
        events.add(event);
    }

    /** The user data last set (an empty one at first). */
    public static MIUserData getUserData() {
        return userData;
    }

    public static void setUserData(MIUserData data) {
        userData = data;
    }
}
