/*
 * Background thread that sends one analytics tracking call, passing a user and a map of parameters
 * to UserUtility.trackWithParams. The Context is held weakly, so if it has been collected before
 * run starts, nothing is sent. A BravazoServerException is printed and dropped, and the caller
 * gets no result or callback.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.UserUtility;

public class SendTrackAnalyticsThread extends Thread {

    private static final String TAG = SendTrackAnalyticsThread.class.getSimpleName();

    /**
     * Held weakly so that a finished Activity passed in can be collected while the thread waits.
     * run checks the result of get() for null before using it.
     */
    private WeakReference<Context> context;

    private UserJsonBean user;

    private HashMap<String, String> analyticsData;

    public SendTrackAnalyticsThread(Context context, UserJsonBean user, HashMap<String, String> analyticsData) {
        this.context = new WeakReference<Context>(context);
        this.user = user;
        this.analyticsData = analyticsData;
    }

    @Override
    public void run() {
        super.run();
        String TAGG = TAG + "#run";
        DebugLogger.d(TAGG, "start run");
        Context context = this.context.get();
        if (context != null) {
            try {
                UserUtility.trackWithParams(context, this.user, this.analyticsData);
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
        DebugLogger.d(TAGG, "end run");
    }

}
