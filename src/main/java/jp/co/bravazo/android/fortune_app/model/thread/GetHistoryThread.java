/*
 * Loads the user's fortune history on a background thread and posts the results to a listener on
 * the main thread. Each JSON object in the returned array becomes a FortuneResult, and the list is
 * posted together with the raw array text. If the Context has been collected or a
 * BravazoServerException is thrown, the listener receives an empty list and a null string. A real
 * but empty history arrives as an empty list with the text "[]", so the null string is what marks
 * failure.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetHistoryThread extends Thread {

    private static final String TAG = GetHistoryThread.class.getSimpleName();

    private WeakReference<Context> context;

    private UserJsonBean user;

    private WeakReference<OnGetHistoryFinishListener> listener;
    private Handler uiHandler;

    public interface OnGetHistoryFinishListener {
        void onGetHistoryFinish(List<FortuneResult> fortuneResults, String originalJson);
    }

    public GetHistoryThread(Context context, UserJsonBean user, OnGetHistoryFinishListener listener) {
        this.context = new WeakReference<Context>(context);
        this.user = user;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.listener = new WeakReference<OnGetHistoryFinishListener>(listener);
    }

    @Override
    public void run() {
        super.run();
        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");
        Context context = this.context.get();
        // Created before the request, so the failure paths still post a non-null, empty list.
        List<FortuneResult> historyList = new ArrayList<>();
        String originalJson = null;
        if (context != null) {

            try {
                JSONArray historyArray = FortuneUtility.getHistory(context, user);
                // Captured before parsing, so the string holds every element, including any
                // skipped below.
                originalJson = historyArray.toString();

                for (int i = 0, length = historyArray.length(); i < length; i++) {
                    // Elements for which JsonUtility.getJSONObject returns null are skipped, so
                    // the list can be shorter than the array. For example, an array of three where
                    // one element yields null gives two results.
                    JSONObject jsonObject = JsonUtility.getJSONObject(historyArray, i);
                    if (jsonObject != null) {
                        FortuneResult fortuneResult = new FortuneResult(jsonObject);
                        historyList.add(fortuneResult);
                    }
                }
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }

        }
        postResult(historyList, originalJson);
        DebugLogger.d(methodTag, "end run");
    }

    private void postResult(final List<FortuneResult> fortuneResults, final String originalJson) {
        final OnGetHistoryFinishListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetHistoryFinish(fortuneResults, originalJson);
                }
            });
        }
    }
}
