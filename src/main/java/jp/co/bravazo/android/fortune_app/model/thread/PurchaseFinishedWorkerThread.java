/*
 * Finishes an in-app purchase on a worker thread after the billing flow reports back, then posts a
 * success flag and response code to a listener on the main thread. run picks a path from the
 * IabResult: an already-owned response re-reads the purchase from the billing inventory; otherwise
 * the purchase's developer payload is checked against the menu before a successful result is
 * processed. Processing stores the receipt locally, consumes the item, sends the receipt to the
 * server and deletes the local copy only once the server accepts it. It then reports the sale to
 * Firebase, Facebook and the Yahoo manager.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.billing.BilingUtility;
import jp.co.bravazo.android.fortune_app.billing.BillingClient;
import jp.co.bravazo.android.fortune_app.billing.IabException;
import jp.co.bravazo.android.fortune_app.billing.IabResult;
import jp.co.bravazo.android.fortune_app.billing.Inventory;
import jp.co.bravazo.android.fortune_app.billing.Purchase;
import jp.co.bravazo.android.fortune_app.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.fortuneresult.FortuneResult;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.YahooMobileinsightManager;

/**
 * Every field is set in the constructor and read later in run, so the object carries all the data
 * the receipt and tracking calls need.
 */
public class PurchaseFinishedWorkerThread extends Thread {

    /** デバッグ用TAG */
    private static final String TAG = PurchaseFinishedWorkerThread.class.getSimpleName();

    /** BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR - 購入参照データが不正 */
    public static final int BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR = 100;

    /** MainActivity */
    private WeakReference<MainActivity> activity;

    /** 購入情報 */
    private Purchase purchaseInfo;

    /** 占い結果 */
    private FortuneResult fortuneResult;

    /** ユーザー情報 */
    private UserJsonBean user;

    /** 購入メニュー情報 */
    private Menu menu;

    /** ディープリンク実行フラグ */
    private boolean isDeepLink;

    /** ディープリンク時に利用する追加パラメータ */
    private String deepLinkAdditionalParams;

    /** 購入アイテムIABリザルト */
    private IabResult result;

    /** 購入結果リスナー */
    private WeakReference<OnPurchaseResultListener> listener;

    /** uiHandler */
    private Handler uiHandler;

    /**
     * デフォルトコンストラクタ
     *
     * @param activity              MainActivity
     * @param purchaseInfo          購入情報
     * @param fortuneResult         占い結果
     * @param user                  ユーザー情報
     * @param menu                  購入メニュー情報
     * @param isDeepLink            ディープリンク実行フラグ
     * @param additionalParams      ディープリンク時に利用する追加パラメータ
     * @param result                IABリザルト
     * @param listener              リスナー
     */
    public PurchaseFinishedWorkerThread(MainActivity activity, Purchase purchaseInfo, FortuneResult fortuneResult,
                                        UserJsonBean user, Menu menu, boolean isDeepLink, String additionalParams,
                                        IabResult result,
                                        OnPurchaseResultListener listener) {

        // Only the activity and listener are weak; if the activity is collected before run, no
        // work is done and no result is posted.
        this.activity = new WeakReference<>(activity);
        this.purchaseInfo = purchaseInfo;
        this.fortuneResult = fortuneResult;
        this.user = user;
        this.menu = menu;
        this.isDeepLink = isDeepLink;
        this.deepLinkAdditionalParams = additionalParams;
        this.result = result;
        this.listener = new WeakReference<>(listener);
        // Results are posted through the main looper so the listener runs on the UI thread.
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * スレッド処理内容
     */
    @Override
    public void run() {
        // No Runnable target is passed to this Thread, so super.run does nothing.
        super.run();

        String methodTag = TAG.concat("#run");

        DebugLogger.d(methodTag, "start run");

        MainActivity activity = this.activity.get();
        // Stays false unless a path below sets it, so every unhandled case reports failure.
        boolean result = false;

        if (activity != null) {
            int responseCode = this.result.getResponse();

            // 7:購入済み
            if (responseCode == 7) {
                // An already-owned response is handled even when purchaseInfo is null, because the
                // purchase is looked up again from the inventory.
                result = billingAlreadyOwned(activity);
            } else if (purchaseInfo != null) {

                // 占い情報と紐付けされた購入情報であるかの判定
                if (!BilingUtility.verifyDeveloperPayload(activity.getApplicationContext(), purchaseInfo, menu)) {
                    Log.w(methodTag, "不正なペイロードな為、レシート登録できませんでした。");
                    // The billing code is replaced with BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR so
                    // the listener can tell a payload mismatch apart from billing codes, and
                    // result stays false.
                    responseCode = BILLING_RESPONSE_VERIFY_PAYLOAD_ERROR;
                } else if (this.result.isSuccess()) {
                    // Success is set before billingSuccess, which returns nothing, so a failed
                    // server registration or consume still reports true.
                    result = true;
                    billingSuccess(activity, purchaseInfo);
                } else {
                    // The listener gets false with the billing response code unchanged.
                    Log.w(methodTag, "購入処理に失敗しました");
                }
            } else {
                Log.w(methodTag, "購入情報が存在しませんでした。");
            }

            // Reached on every path while the activity is alive.
            postResult(result, responseCode);
        }

        DebugLogger.d(methodTag, "end run");
    }

    /**
     * 購入成功時の処理。(終了処理)
     *
     * @param activity      MainActivity
     * @param purchase      認証OKとなった購入情報
     */
    private void billingSuccess(MainActivity activity, Purchase purchase) {
        String methodTag = TAG.concat("#billingSuccess");

        // レシートの登録JSONデータ
        final PurchaseReceiptBean purchaseReceiptBean = new PurchaseReceiptBean();
        // fortuneResult and user are read without null checks, so both must be set for a
        // successful purchase.
        purchaseReceiptBean.setFortuneResultId(fortuneResult.getUniqueId());
        purchaseReceiptBean.setSignature(purchase.getSignature());
        purchaseReceiptBean.setOriginalJson(purchase.getOriginalJson());
        purchaseReceiptBean.setUserId(user.getId());
        purchaseReceiptBean.setUserToken(user.getToken());
        purchaseReceiptBean.setDeepLink(isDeepLink);
        purchaseReceiptBean.setDeepLinkAdditionalParams(deepLinkAdditionalParams);

        // The receipt is saved before consuming and sending; if the server call fails it stays on
        // disk, where getTargetReceipt can find it. The consume result is not checked here, and
        // tracking runs whatever the server outcome.
        DebugLogger.d(methodTag, "start billingSuccess");
        // ローカル保存
        FortuneUtility.savePurchaseReceipt(activity.getApplicationContext(), purchaseReceiptBean);
        // 消費する
        consumePurchase(activity.getBillingClient(), purchase);
        // レシート配信
        if (register(activity.getApplicationContext(), purchaseReceiptBean)) {
            // ローカル保存解除
            FortuneUtility.deletePurchaseReceipt(activity.getApplicationContext(), purchaseReceiptBean);
        }

        // FirebaseManager
        sendFirebaseTrackEvent(activity.getApplicationContext());

        // FaceBook
        sendFaceBook(activity.getApplicationContext());

        // YahooManager
        YahooMobileinsightManager.purchaseTracking(menu);

        DebugLogger.d(methodTag, "end billingSuccess");

    }

    /**
     * 購入済だった時の処理
     *
     * @param activity      MainActivity
     *
     * @return              true-処理完了 false-処理失敗
     */
    private boolean billingAlreadyOwned(MainActivity activity) {
        String methodTag = TAG.concat("#billingAlreadyOwned");
        boolean result = false;

        // The item ID comes from the menu and activity resources, not from a purchase object,
        // which may be null on this path.
        String itemId = menu.requestServiceId(activity.getResources());
        // 購入情報を取得
        BillingClient billingClient = activity.getBillingClient();
        Inventory inventory = billingClient.getInventory(itemId);
        Purchase purchase = inventory.getPurchase(itemId);

        // A missing purchase leaves result false, and the inventory is dumped to the debug log for
        // inspection.
        if (purchase == null) {
            Log.w(methodTag, "購入済みのアイテム情報を取得できませんでした");
            DebugLogger.w(methodTag, StringUtility.inventoryToString(inventory));
        } else {
            // ローカルに同じレシート情報があるかどうか
            PurchaseReceiptBean bean = getTargetReceipt(activity.getApplicationContext(),
                    purchase.getSignature());
            if (bean != null) {
                // Unlike billingSuccess, consume runs only after the server accepts the receipt,
                // so a failed resend leaves both the item and the local receipt in place.
                if (register(activity.getApplicationContext(), bean)) {
                    // ローカル保存解除
                    FortuneUtility.deletePurchaseReceipt(activity.getApplicationContext(), bean);
                    // 消費する
                    consumePurchase(activity.getBillingClient(), purchase);
                }
                // 本メソッドは成功失敗に関わらず resultリザルトは true
                result = true;

            // ペイロードの検証
            } else if (BilingUtility.verifyDeveloperPayload(activity.getApplicationContext(), purchase, menu)) {
                // 未登録の対応
                billingSuccess(activity, purchase);
                // An owned purchase with no local receipt but a valid payload goes through the
                // full success path, including tracking.
                result = true;
            } else {
                // A payload mismatch returns false and run keeps the original billing code.
                Log.w(methodTag, "不正なペイロード");
            }
        }
        return result;
    }

    /**
     * ローカルからレシート情報を検索
     *
     * @param context       コンテキスト
     * @param signature     signature
     * @return              レシート情報 ※無い場合はnull
     */
    private PurchaseReceiptBean getTargetReceipt(Context context, String signature) {
        // Linear search of the user's saved receipts; the first signature match wins and null
        // means none.
        List<PurchaseReceiptBean> list = FortuneUtility.loadPurchaseReceipts(context, user);
        PurchaseReceiptBean resultBean = null;
        for (PurchaseReceiptBean tmp : list) {
            // tmp.getSignature() is dereferenced, so stored receipts must have a signature.
            if (tmp.getSignature().equals(signature)) {
                resultBean = tmp;
                break;
            }
        }
        return resultBean;
    }

    /**
     * 購入情報登録
     *
     * @param context       コンテキスト
     * @param purchaseReceiptBean 登録購入情報
     * @return              true:登録成功 false:登録失敗
     */
    private boolean register(Context context, PurchaseReceiptBean purchaseReceiptBean) {
        String methodTag = TAG.concat("#register");
        // Delegates to registerReceipt, which turns server exceptions into false; this wrapper
        // only adds logging.
        boolean result = registerReceipt(context, purchaseReceiptBean);
        if (result) {
            DebugLogger.i(methodTag, "レシートの登録に成功しました。");
        } else {
            DebugLogger.w(methodTag, "レシートの登録に失敗しました");
        }

        return result;
    }

    /**
     * Firebase送信(購入の場合)
     *
     * @param context   コンテキスト
     */
    private void sendFirebaseTrackEvent(Context context) {
        // Example label: code "A01" and title "X" give "A01（X）"; the menu price is sent as the
        // event value.
        FirebaseManager.getInstance(context).trackEvent(
                "Buy",
                "BuyFortune",
                StringUtility.append(menu.getCode(), "（", menu.getTitle(), "）"),
                menu.getPrice()
        );
    }

    /**
     * FaceBook送信処理
     *
     * @param context   コンテキスト
     */
    private void sendFaceBook(Context context) {
        String methodTag = TAG.concat("#sendFaceBook");
        Log.d(methodTag, "start sendFaceBook");
        // FaceBookが飛ばせる状態かの判定
        SharedPreferences preferences = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        // Defaults to true, so the event is sent unless the flag has been stored as false.
        boolean isInstalledFacebook = preferences.getBoolean("is_installed_facebook", true);

        // イベントログ送信
        if (isInstalledFacebook) {
            Log.d(methodTag, "facebook　飛ばす");
            Log.i(TAG.concat("#check"), "facebook id[" + context.getResources().getString(R.string.facebook_app_id) + "]");
            // The logger is created with the app ID from resources and no access token.
            AppEventsLogger logger = AppEventsLogger.newLogger(
                    context,
                    context.getResources().getString(R.string.facebook_app_id),
                    null);
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, menu.getTitle());
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, menu.getCode());

            // The price is always reported in Japanese yen.
            Currency currency = Currency.getInstance("JPY");

            // BigDecimal.valueOf converts the menu price into the amount type logPurchase expects.
            logger.logPurchase(BigDecimal.valueOf(menu.getPrice()), currency, bundle);
        } else {
            Log.d(methodTag, "facebook　飛ばさない");
        }
        Log.d(methodTag, "end sendFaceBook");
    }

    /**
     * サーバーに購入レシート登録
     *
     * @param context       コンテキスト
     * @param purchaseReceiptBean 購入レシート
     * @return true:登録成功／false:登録失敗
     */
    private static boolean registerReceipt(Context context, PurchaseReceiptBean purchaseReceiptBean) {
        boolean result = false;

        try {
            // Server exceptions are logged and reported as false, so callers only see a success
            // flag.
            result = FortuneUtility.registerReceipt(context, purchaseReceiptBean);
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * アイテムの消費をリトライしながら実行
     *
     * 消費に失敗した場合は200ミリ秒待ってから、最大5回まで実行する。
     *
     * @param client       ビリングクライアント
     * @param purchase      購入アイテム情報
     * @return              true:消費成功 false:消費失敗
     */
    private static boolean consumePurchase(BillingClient client, Purchase purchase) {
        String tag = TAG.concat("#consumePurchase");
        boolean consume = false;
        // リトライループ
        for (int retry = 0; retry < 5; retry++) {

            // Up to 5 attempts; after each failure, including the last, the thread sleeps 200 ms,
            // so five failures spend about one second sleeping.
            try {
                // 購入アイテムを消費
                client.consume(purchase);
                consume = true;
                break;
            } catch (IabException e) {
                e.printStackTrace();
                DebugLogger.w(tag, "消費に失敗しました。");

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e1) {
                    // An interrupt during the sleep is only logged and the loop continues with the
                    // next attempt.
                    e1.printStackTrace();
                }
            }
        }

        if (consume) {
            DebugLogger.i(tag, "購入アイテムの消費に成功しました。");
        } else {
            Log.w(tag, "アイテムの消費に失敗しました");
        }

        DebugLogger.i(tag, "アイテム = ", purchase.toString());

        // billingSuccess ignores this value; only billingAlreadyOwned orders consume after server
        // registration.
        return consume;
    }

    /**
     * 処理結果をポスト
     *
     * @param isSuccess     購入成功／失敗
     * @param responseCode  レスポンスコード
     */
    private void postResult(final boolean isSuccess, final int responseCode) {
        // If the listener has been collected, the result is dropped without posting.
        final OnPurchaseResultListener listener = this.listener.get();
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseResult(isSuccess, responseCode);
                }
            });
        }
    }

    /**
     * 購入結果リスナーインターフェース
     *
     */
    public interface OnPurchaseResultListener {

        /**
         * 購入結果リスナー
         *
         * @param isSuccess     購入処理成功／失敗
         * @param reponseCode   レスポンスコード
         */
        void onPurchaseResult(boolean isSuccess, int reponseCode);
    }
}
