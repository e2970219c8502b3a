/*
 * Queries the billing client's inventory for a single product id on a background thread and posts
 * the Inventory to a listener on the main thread. The client and the listener are held weakly. If
 * the client has been collected, the thread ends without any callback. Callers construct the
 * thread and call start().
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.billing.BillingClient;
import jp.co.bravazo.android.fortune_app.billing.Inventory;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;

public class GetInventoryThread extends Thread {

    private static final String TAG = GetInventoryThread.class.getSimpleName();

    private WeakReference<BillingClient> client;

    private String kakinId;

    private WeakReference<OnGetInventoryListener> listener;
    private Handler uiHandler;

    public interface OnGetInventoryListener {
        void onGetInventoryFinish(Inventory inventory);
    }

    public GetInventoryThread(BillingClient client, String kakinId, OnGetInventoryListener listener) {
        this.client = new WeakReference<BillingClient>(client);
        this.kakinId = kakinId;
        this.listener = new WeakReference<OnGetInventoryListener>(listener);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");
        BillingClient client = this.client.get();
        if (client != null) {
            // Blocks this worker thread, not the UI thread, for 450 ms before the query is made.
            Utility.sleep(450L);
            // getInventory takes a list of ids; this one-element list asks only about kakinId.
            List<String> skuDetails = new ArrayList<>(1);
            skuDetails.add(kakinId);
            Inventory inventory = client.getInventory(skuDetails);
            DebugLogger.i(methodTag, "inventory = ", StringUtility.inventoryToString(inventory));
            // Posted only inside the client check, so a collected client means the listener is
            // never called.
            postResult(inventory);
        }
        DebugLogger.d(methodTag, "end run");
    }

    /**
     * The Inventory is passed on exactly as getInventory returned it, and nothing is posted if the
     * listener has been collected.
     */
    private void postResult(final Inventory inventory) {
        final OnGetInventoryListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetInventoryFinish(inventory);
                }
            });
        }
    }
}
