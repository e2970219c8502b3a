/*
 * Runs a fortune-telling request on a background thread and posts the response string to a
 * listener on the main thread. fortuneMode picks the server call: "daily" uses dailyDivine,
 * "monthly" uses monthlyDivine, and null or any other value uses divine. The six-argument
 * constructor passes null, so it always gets divine. The user, menu and both profiles go unchanged
 * to the chosen call. If the Context has been collected or a BravazoServerException is thrown, a
 * null response is still posted.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;

public class GetDivineThread extends Thread {

    /**
     * Matched with equals, so spelling and case must be exact: "Daily" would fall through to the
     * plain divine call.
     */
    public static final String MODE_DAILY_FORTUNE = "daily";
    public static final String MODE_MONTHLY_FORTUNE = "monthly";

    private static final String TAG = GetDivineThread.class.getSimpleName();

    private UserJsonBean user;
    private Menu menu;
    private ProfileJsonBean self;
    private ProfileJsonBean partner;

    private String fortuneMode = null;

    private WeakReference<Context> context;
    private WeakReference<OnGetDivineFinishListener> listener;

    private Handler uiHandler;

    public interface OnGetDivineFinishListener {
        void onGetDivine(String divineJsonString);
    }

    public GetDivineThread(Context context, UserJsonBean user, Menu menu, ProfileJsonBean self, ProfileJsonBean partner, OnGetDivineFinishListener listener) {
        // Delegates with a null fortuneMode, which selects the default divine call in run.
        this(context, user, menu, self, partner, null, listener);
    }

    public GetDivineThread(Context context, UserJsonBean user, Menu menu, ProfileJsonBean self , ProfileJsonBean partner, String fortuneMode, OnGetDivineFinishListener listener) {
        this.context = new WeakReference<Context>(context);

        this.user = user;
        this.menu = menu;
        this.self = self;
        this.partner = partner;

        this.fortuneMode = fortuneMode;

        this.listener = new WeakReference<OnGetDivineFinishListener>(listener);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");
        String response = null;
        Context context = this.context.get();
        if (context != null) {
            try {
                // Putting the constant first in equals stops a null fortuneMode from throwing and
                // sends it to the default branch.
                if (MODE_DAILY_FORTUNE.equals(fortuneMode)) {
                    response =  FortuneUtility.dailyDivine(context, user, menu, self, partner);
                } else if (MODE_MONTHLY_FORTUNE.equals(fortuneMode)) {
                    response =  FortuneUtility.monthlyDivine(context, user, menu, self, partner);
                } else {
                    response = FortuneUtility.divine(context, user, menu, self, partner);
                }
            } catch (BravazoServerException e) {
                // Logged only; response stays null and is posted below, so the listener must
                // handle null.
                Log.e(methodTag, "error : ", e);
            }
        }
        postResult(response);
        DebugLogger.d(methodTag, "end run");

    }

    private void postResult(final String response) {
        // Nothing is posted if the listener has been collected.
        final OnGetDivineFinishListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetDivine(response);
                }
            });
        }
    }
}
