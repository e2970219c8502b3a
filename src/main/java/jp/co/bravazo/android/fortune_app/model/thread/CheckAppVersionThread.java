/*
 * Fetches version info on a background thread and hands it to a listener on the main thread. It
 * reads the URL from an Activity string resource, does an HTTP GET, parses the body as JSON and
 * wraps it in a SpecJsonBean. The Activity and the listener are held through weak references, so
 * this thread does not keep them alive. If the Activity has been collected or any step throws, the
 * listener receives null. Callers construct the thread and call start().
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.SpecJsonBean;
import jp.co.bravazo.android.fortune_app.util.ConnectionUtility;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;

import org.json.JSONObject;

public class CheckAppVersionThread extends Thread {

    private static final String TAG = CheckAppVersionThread.class.getSimpleName();

    private static final String JSON_KEY_RESULT_DATA = "ResultData";
    private static final String JSON_KEY_LATEST_VERSION = "latest_version";

    private WeakReference<Activity> activity;
    private WeakReference<OnCheckAppVersionFinishListener> listener;
    /**
     * Bound to the main looper in the constructor, so callbacks run on the UI thread whichever
     * thread created this object.
     */
    private Handler uiHandler;

    public interface OnCheckAppVersionFinishListener {
        void onCheckAppVersionFinish(SpecJsonBean specJsonBean);
    }

    public CheckAppVersionThread(Activity activity, OnCheckAppVersionFinishListener listener) {
        this.activity = new WeakReference<>(activity);
        this.listener = new WeakReference<>(listener);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");
        SpecJsonBean spec = null;
        Activity activity = this.activity.get();
        // If the Activity has been collected, no request is made but null is still posted.
        if (activity != null) {
            try {
                String url = activity.getString(R.string.version_info_url);
                String response = ConnectionUtility.startHttpGet(url, null);
                JSONObject jsonObject = new JSONObject(response);
                Log.d(TAG.concat("#CheckAppVersionThread"), "url[" + url + "]");
                Log.d(TAG.concat("#CheckAppVersionThread"), "response[" + response + "]");
                spec = new SpecJsonBean(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(methodTag, "バージョン比較の処理に失敗しました。", e);
            }
        }
        postResult(spec);
        DebugLogger.d(methodTag, "end run");
    }

    private void postResult(final SpecJsonBean specJsonBean) {
        // If the listener was collected before the result is ready, the result is dropped without
        // any callback.
        final OnCheckAppVersionFinishListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCheckAppVersionFinish(specJsonBean);
                }
            });
        }
    }

}
