/*
 * Background thread that sends a profile update through UserUtility.updateProfile, with the isNew
 * and isSelf flags. It then reports the returned user JSON and a success flag to a listener on the
 * main thread. Unlike the Context checks in run of the sibling threads, this run passes whatever
 * the weak reference's get() returns, which can be null. The listener is called on failure as
 * well, so it should check isSuccess rather than the JSON.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.UserUtility;

import org.json.JSONObject;

public class UpdateProfileThread extends Thread {

    private static final String TAG = UpdateProfileThread.class.getSimpleName();

    private WeakReference<Context> context;
    private UserJsonBean user;
    private ProfileJsonBean profile;
    private boolean isNew;
    private boolean isSelf;
    private WeakReference<OnUpdateProfileFinishListner> listner;
    private Handler uiHandler;

    public UpdateProfileThread(Context context, UserJsonBean user, ProfileJsonBean profile, boolean isNew, boolean isSelf, OnUpdateProfileFinishListner listner) {
        this.context = new WeakReference<Context>(context);
        this.user = user;
        this.profile = profile;
        this.isNew = isNew;
        this.isSelf = isSelf;
        this.listner = new WeakReference<OnUpdateProfileFinishListner>(listner);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        String TAGG = TAG + "#run";
        DebugLogger.d(TAGG, "start run");

        // Starts as an empty object, so when updateProfile throws, the listener receives an empty
        // JSONObject with isSuccess false.
        JSONObject userJson = new JSONObject();
        boolean isSuccess = false;
        try {
            userJson = UserUtility.updateProfile(this.context.get(), this.user, this.profile, this.isNew, this.isSelf);
            // Set only after updateProfile returns without throwing. A BravazoServerException leaves
            // it false.
            isSuccess = true;
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }
        postResult(userJson, isSuccess);
        DebugLogger.d(TAGG, "end run");
    }

    private void postResult(final JSONObject json, final boolean isSuccess) {
        // A listener collected by this point gets no callback, although the server update has
        // already been attempted.
        final OnUpdateProfileFinishListner listner = this.listner.get();
        if (listner != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listner.onUpdateProfileFinish(json, isSuccess);
                }
            });
        }
    }

    public interface OnUpdateProfileFinishListner {
        public void onUpdateProfileFinish(JSONObject userJson, boolean isSuccess);
    }

}
