/*
 * Background thread that compares the server's menu version with the one stored under
 * "menu_version" in the private "fortune_pref" preferences. When a fetch is needed, it downloads
 * the menu list and passes it, with the server version, to a listener on the main thread. This
 * class only reads "menu_version" and never writes it back. No callback is made when no fetch is
 * needed, when the Context was collected, or when a server call throws.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.MenuUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;

import org.json.JSONObject;

public class UpdateMenuThread extends Thread {

    private static final String TAG = UpdateMenuThread.class.getSimpleName();

    private WeakReference<Context> context;
    private WeakReference<OnUpdateMenuListener> listener;
    private Handler uiHandler;

    public UpdateMenuThread(Context context, OnUpdateMenuListener listener) {
        this.context = new WeakReference<Context>(context);
        this.listener = new WeakReference<OnUpdateMenuListener>(listener);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        String TAGG = TAG + "#run";
        DebugLogger.d(TAGG, "start run");

        Context context = this.context.get();
        if (context != null) {
            try {
                SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
                int version = MenuUtility.getMenuVersion(context);
                // Defaults to 0 when nothing is stored yet, so on a first run any server version
                // of 0 or more leads to a fetch.
                int savedVersion = pref.getInt("menu_version", 0);
                DebugLogger.i(TAGG, "version = " + String.valueOf(version));
                DebugLogger.i(TAGG, "savedVersion = " + String.valueOf(savedVersion));
                // Fetches when the stored version is at most the server one, equal included. For
                // example, stored 3 and server 3 fetches, while stored 4 and server 3 does not.
                if (savedVersion <= version) {
                    Log.i(TAGG, "新しいメニュー情報が配信されています。更新の必要があります。");
                    JSONObject menu = MenuUtility.getMenuList(context);
                    postResult(menu, version);
                } else {
                    Log.i(TAGG, "新しいメニュー情報はありませんでした");
                }
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }
        DebugLogger.d(TAGG, "end run");
    }

    /**
     * Posts only while the listener is still reachable. json and version are final so the
     * anonymous Runnable can capture them.
     */
    private void postResult(final JSONObject json, final int version) {
        final OnUpdateMenuListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateMenu(json, version);
                }
            });
        }
    }

    public interface OnUpdateMenuListener {
        public void onUpdateMenu(JSONObject json, int version);
    }
}
