/*
 * Requests the book status for targetName on a background thread and posts the returned JSON to a
 * listener on the main thread. It uses a UserJsonBean built from the Context. Unlike the other
 * threads here, it posts nothing when the Context is gone or the server call throws
 * BravazoServerException. In those cases the listener never hears back, so it must not wait on a
 * callback.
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

public class GetBookStatusThread extends Thread {

    private static final String TAG = GetBookStatusThread.class.getSimpleName();

    private WeakReference<Context> context;

    private String targetName;

    private WeakReference<OnGetBookStatusFinishListener> listener;
    private Handler uiHandler;

    public interface OnGetBookStatusFinishListener {
        void onGetBookStausFinish(JSONObject bookJson);
    }

    public GetBookStatusThread(Context context, String targetName, OnGetBookStatusFinishListener listener) {
        this.context = new WeakReference<Context>(context);
        this.targetName = targetName;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.listener = new WeakReference<OnGetBookStatusFinishListener>(listener);
    }

    @Override
    public void run() {
        super.run();
        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");
        Context context = this.context.get();
        if (context != null) {
            // The user is built here, on the worker thread, from the live Context rather than
            // being passed in by the caller.
            UserJsonBean user = new UserJsonBean(context);
            try {
                JSONObject jsonObject = UserUtility.getBookStatus(context, user, targetName);
                // Because the post is inside the try, only a successful call reaches the listener;
                // the catch below only prints the stack trace.
                postResult(jsonObject);
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }

        }
        DebugLogger.d(methodTag, "end run");
    }

    /**
     * The thread holds the listener only weakly, so its caller keeps it (CustomWebViewClient does,
     * until the answer); a listener already collected gets nothing.
     */
    private void postResult(final JSONObject bookJson) {
        final OnGetBookStatusFinishListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetBookStausFinish(bookJson);
                }
            });

        }
    }
}
