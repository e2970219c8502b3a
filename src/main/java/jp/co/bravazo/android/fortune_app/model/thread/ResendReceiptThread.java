package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;

/**
 * 購入レシートリトライスレッドクラス
 *
 * 購入レシートのリトライ処理を実行する
 * 端末内に保存された購入レシートデータをサービスサーバーに再登録する
 *
 */
public class ResendReceiptThread extends Thread {

    /** デバッグ用TAG */
    private static final String TAG = ResendReceiptThread.class.getSimpleName();

    /** Context */
    private WeakReference<Context> context;

    /** UserJsonBean */
    private UserJsonBean user;

    /** 購入レシートリトライ完了リスナー */
    private WeakReference<OnResendReceiptFinishListener> listener;

    /** UIスレッドハンドラー */
    private Handler uiHandler;

    /**
     * コンストラクタ
     *
     * @param context   コンテキスト
     * @param user      ユーザー情報
     * @param listener  リスナー
     */
    public ResendReceiptThread(Context context, UserJsonBean user,OnResendReceiptFinishListener listener) {
        // Held weakly so a pending resend never keeps the caller alive.
        this.context = new WeakReference<Context>(context);
        this.user = user;
        this.listener = new WeakReference<OnResendReceiptFinishListener>(listener);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * スレッド処理
     */
    @Override
    public void run() {
        super.run();

        String methodTag = TAG.concat("#run");
        DebugLogger.d(methodTag, "start run");

        // If the context is gone, both lists stay empty but the listener is still called.
        Context context = this.context.get();
        List<PurchaseReceiptBean> errorList = new ArrayList<>();
        List<PurchaseReceiptBean> successList = new ArrayList<>();
        if (context != null) {
            List<PurchaseReceiptBean> list = FortuneUtility.loadPurchaseReceipts(context, user);
            // Each receipt is sent on its own, so one failure does not stop the rest. A receipt
            // counts as sent unless registerReceipt throws BravazoServerException. Nothing is
            // deleted here; the listener gets both lists.
            for (PurchaseReceiptBean tmp : list) {
                try {
                    FortuneUtility.registerReceipt(context, tmp);
                    successList.add(tmp);
                } catch (BravazoServerException e) {
                    e.printStackTrace();
                    errorList.add(tmp);
                }
            }
        }

        postResult(successList, errorList);
        DebugLogger.d(methodTag, "end run");
    }

    /**
     * 処理結果をポスト
     *
     * @param successList   送信成功リスト
     * @param errorList     送信失敗リスト
     */
    private void postResult(final List<PurchaseReceiptBean> successList, final List<PurchaseReceiptBean> errorList) {
        // If the listener has been collected, the lists are dropped.
        final OnResendReceiptFinishListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResendReceiptFinish(successList, errorList);
                }
            });
        }
    }

    /**
     * 購入レシートリトライ終了リスナーインターフェース
     */
    public interface OnResendReceiptFinishListener {

        /**
         * リトライ処理結果リスナーメソッド
         *
         * @param successList   送信成功リスト
         * @param errorList     送信失敗リスト
         */
        void onResendReceiptFinish(List<PurchaseReceiptBean> successList, List<PurchaseReceiptBean> errorList);
    }
}
