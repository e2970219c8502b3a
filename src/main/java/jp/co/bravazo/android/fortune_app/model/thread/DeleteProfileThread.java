/*
 * Deletes a user profile on a background thread and posts the JSON response and a success flag to
 * a weakly held listener on the main thread. It calls UserUtility.deleteProfile with the user and
 * the delete key. Callers construct the thread and call start(). The Context is held weakly, and
 * context.get() is passed on even if it has been collected.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.UserUtility;

import org.json.JSONObject;

public class DeleteProfileThread extends Thread {

    private static final String TAG = DeleteProfileThread.class.getSimpleName();

    private WeakReference<Context> context;

    private UserJsonBean user;
    private String deleteProfileKey;

    private WeakReference<OnDeleteProfileFinishListner> listner;

    private Handler uiHandler;

    public interface OnDeleteProfileFinishListner {
        void onDeleteProfileFinish(JSONObject jsonObject, boolean isSuccess);
    }

    public DeleteProfileThread(Context context, UserJsonBean user, String deleteProfileKey,
                               OnDeleteProfileFinishListner listner) {
        this.context = new WeakReference<Context>(context);
        this.user = user;
        this.deleteProfileKey = deleteProfileKey;
        this.listner = new WeakReference<OnDeleteProfileFinishListner>(listner);

        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");

        // Starts as an empty object, so on a BravazoServerException the listener gets an empty
        // JSONObject with isSuccess false.
        JSONObject response = new JSONObject();
        boolean isSuccess = true;
        try {
            // Only BravazoServerException is caught. isSuccess stays true whenever the call
            // returns, whatever the response contains.
            response = UserUtility.deleteProfile(context.get(), user, deleteProfileKey);
        } catch (BravazoServerException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        postResult(response, isSuccess);
        DebugLogger.d(methodTag, "end run");
    }

    private void postResult(final JSONObject response, final boolean isSuccess) {
        // A listener that has already been collected gets no callback.
        final OnDeleteProfileFinishListner listner = this.listner.get();
        if (listner != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listner.onDeleteProfileFinish(response, isSuccess);
                }
            });
        }
    }
}
