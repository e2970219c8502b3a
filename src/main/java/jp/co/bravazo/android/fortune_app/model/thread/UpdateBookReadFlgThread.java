/*
 * Background thread that marks a book as read on the server and then fetches that book's status,
 * handing the result to a listener on the main thread. run calls updateBookReadFlag before
 * getBookStatus, so the status read back comes after the flag change. Both the Context and the
 * listener are held weakly: a collected Context skips both server calls, and a collected listener
 * gets no callback.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.UserUtility;

import org.json.JSONObject;

public class UpdateBookReadFlgThread extends Thread {

    private static final String TAG = UpdateBookReadFlgThread.class.getSimpleName();

    private WeakReference<Context> context;
    private UserJsonBean user;
    private String bookName;
    private String bookCode;
    private Handler uiHandler;
    private WeakReference<OnUpdateBookReadFlagFinishListener> listener;

    public UpdateBookReadFlgThread(
            Context context,
            String bookName,
            String bookCode,
            UserJsonBean user,
            OnUpdateBookReadFlagFinishListener listener) {
        this.context = new WeakReference<Context>(context);
        this.bookName = bookName;
        this.bookCode = bookCode;
        this.user = user;
        // Bound to the main Looper at construction, so the callback runs on the UI thread
        // whichever thread built this object.
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.listener = new WeakReference<OnUpdateBookReadFlagFinishListener>(listener);
    }

    @Override
    public void run() {
        super.run();
        Context context = this.context.get();
        JSONObject bookJson = null;
        if (context != null) {
            try {
                UserUtility.updateBookReadFlag(context, user, bookCode, bookName);
                bookJson = UserUtility.getBookStatus(context, user, bookName);
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
        // Reached even when the Context was gone or a call threw, so the listener then receives a
        // null bookJson. If updateBookReadFlag throws, getBookStatus is never called.
        postResult(bookJson, bookCode);
    }

    private void postResult(final JSONObject bookJson, final String bookCode) {
        // The listener is read once here and captured by the Runnable, which holds it strongly
        // until the post runs.
        final OnUpdateBookReadFlagFinishListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateBookReadFlagFinish(bookJson, bookCode);
                }
            });
        }
    }

    public interface OnUpdateBookReadFlagFinishListener {
        public void onUpdateBookReadFlagFinish(JSONObject bookStatus, String bookCode);
    }

}
