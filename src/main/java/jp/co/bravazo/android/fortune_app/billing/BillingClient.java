/*
 * Wraps an IabHelper for one Activity: the constructor creates the helper and starts its setup,
 * and the outcome arrives in onIabSetupFinishedListener, which forwards failures to the
 * OnSetupErrorListener. Afterwards the public methods hand inventory queries, purchase and
 * subscription flows, activity results and consumption to that same helper. The Activity is held
 * through a WeakReference and read again each time a flow is launched. disponse releases the
 * helper and clears the reference, so calls that use the helper must not follow it.
 */
package jp.co.bravazo.android.fortune_app.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.DebugLogger;

public class BillingClient {

	/** ログ用のタグ */
	private static final String TAG = BillingClient.class.getSimpleName();

	/** Google Playのライセンスキー */
	final private String GOOGLE_PLAY_LICENSE_KEY;

	/** Activityへの弱参照 */
	private WeakReference<Activity> activity;

	/** 課金処理ヘルパークラス */
	private IabHelper iabHelper;

	/**
	 * May be null, both from the constructor and from setOnSetupErrorListener; the setup callback
	 * reads it when it fires, so a listener set after construction but before setup finishes still
	 * receives a failure.
	 */
	private OnSetupErrorListener onSetupErrorListener;

	/**
	 *
	 * @param activity
	 * @param googlePlayLicenseKey
	 * @param onSetupErrorListener
	 */
	public BillingClient(Activity activity, String googlePlayLicenseKey, OnSetupErrorListener onSetupErrorListener) {
		// Held weakly so this client does not by itself keep the Activity alive; get() may return
		// null once the Activity is collected or after disponse.
		this.activity = new WeakReference<Activity>(activity);
		this.GOOGLE_PLAY_LICENSE_KEY = googlePlayLicenseKey;
		this.onSetupErrorListener = onSetupErrorListener;
		// Runs last so the key and listener fields are already assigned when setup starts.
		this.init();
	}

	/**
	 *
	 * @param purchase
	 * @throws IabException
	 */
	public void consume(Purchase purchase) throws IabException {
		// Synchronous consumption through BilingUtility, using the helper created in init.
		BilingUtility.consume(this.iabHelper, purchase);
	}

	/**
	 *
	 * @param purchase
	 * @param listener
	 * @throws IabHelper.IabAsyncInProgressException
	 */
	public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) throws IabHelper.IabAsyncInProgressException {
		// Completion is reported to listener; IabAsyncInProgressException from the helper passes
		// straight through to the caller.
		this.iabHelper.consumeAsync(purchase, listener);
	}

	/**
	 * IABの開放とWeakReferenceでの参照の解放
	 */
	public void disponse() {
		try {
			// The null check makes a second call harmless: the helper is disposed once and the
			// field is then cleared.
			if (this.iabHelper != null) {
				this.iabHelper.dispose();
				this.iabHelper = null;
			}
			// Only cleared while the Activity is still reachable; an already-empty reference needs
			// no clearing.
			if(this.activity.get() != null) {
				this.activity.clear();
			}
		}catch (Exception e) {
			// Any failure during release is printed and swallowed so the caller's teardown
			// continues.
			e.printStackTrace();
		}
	}

	/**
	 * 購入情報の取得
	 *
	 * @param sku 情報を受け取る商品アイテムのSKU
	 * @return 購入情報
	 */
	public Inventory getInventory(String sku) {
		// Capacity 1 fits the single SKU; the list overload does the work.
		List<String> skuList = new ArrayList<String>(1);
		skuList.add(sku);
		return this.getInventory(skuList);
	}

	/**
	 * 購入情報の取得
	 *
	 * @param skuList
	 * @return
	 */
	public Inventory getInventory(List<String> skuList) {

		String tag = TAG + "#getInventory";

		DebugLogger.d(tag, "購入情報の取得を開始");
		DebugLogger.d(tag, "start");

		// Stays null when the query throws, so callers must treat null as a failed query.
		Inventory inventory = null;
		// Item SKUs go in the second argument with null in the third; getSubSubscriptionsInventory
		// swaps these two slots for subscriptions.
		try {
			// 購入アイテムの情報を取得
			inventory = this.iabHelper.queryInventory(true, skuList, null);
		} catch (IabException e) {
			e.printStackTrace();
			// The IabResult carried by the exception holds the response code and message of the
			// failure.
			DebugLogger.w(tag, "IabResult = " + e.getResult());
		} catch (Exception e) {
			e.printStackTrace();
			// Any other exception, including the NullPointerException from a helper cleared by
			// disponse, is also logged and ends in a null result.
			Log.w(tag, "不明なエラー");
		}

		DebugLogger.d(tag, "end");

		return inventory;
	}

	/**
	 * 購入情報の取得
	 *
	 * @param skuList
	 * @return
	 */
	public Inventory getSubSubscriptionsInventory(List<String> skuList) {

		String tag = TAG + "#getSubSubscriptionInventory";

		DebugLogger.d(tag, "購入情報の取得を開始");
		DebugLogger.d(tag, "start");

		// Null when the query fails; here only IabException is caught, so other exceptions reach
		// the caller.
		Inventory inventory = null;
		try {
			// サブスクリプションの情報を取得
			inventory = this.iabHelper.queryInventory(true, null, skuList);
		} catch (IabException e) {
			e.printStackTrace();
			DebugLogger.w(tag, "IabResult = " + e.getResult());
		}

		DebugLogger.d(tag, "end");

		return inventory;
	}

	/**
	 * onActivityResultのイベントハンドラ
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return this.iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * アプリアイテムの課金ダイアログ表示処理
	 *
	 * @param sku
	 * @param requestCode
	 * @param listener
	 * @param uuid
	 * @throws IabHelper.IabAsyncInProgressException
	 */
	public void launchPurchaseFlow(String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String uuid) throws IabHelper.IabAsyncInProgressException {

		String tag = TAG + "#" + "launchPurchaseFlow";

		DebugLogger.d(tag, "start");
		DebugLogger.i(tag, "次の課金IDのアイテムを購入します。");
		DebugLogger.i(tag, sku);
		DebugLogger.d(tag, "end");

		// The Activity is read from the weak reference at call time and is null if it was
		// collected or released by disponse; uuid is handed to the helper unchanged.
		this.iabHelper.launchPurchaseFlow(this.activity.get(), sku, requestCode, listener, uuid);
	}

	/**
	 * サブスクリプションの購入ダイアログの表示処理
	 *
	 * @param sku
	 * @param requestCode
	 * @param listener
	 * @param uuid
	 * @throws IabHelper.IabAsyncInProgressException
	 */
	public void launchSubscriptionPurchaseFlow(String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String uuid) throws IabHelper.IabAsyncInProgressException {

		String tag = TAG + "#launchSubscriptionPurchaseFlow";
		DebugLogger.d(tag, "start");

		DebugLogger.i(tag, "次の課金IDのアイテムを購入します。");
		DebugLogger.i(tag, sku);

		DebugLogger.d(tag, "end");

		// Same steps as launchPurchaseFlow, but through the helper's subscription flow.
		this.iabHelper.launchSubscriptionPurchaseFlow(this.activity.get(), sku, requestCode, listener, uuid);
	}

	/**
	 * エラー処理リスナーの設定
	 *
	 * @param onSetupErrorListener
	 */
	public void setOnSetupErrorListener(OnSetupErrorListener onSetupErrorListener) {
		// Replaces the listener given to the constructor; passing null stops setup failures from
		// being reported.
		this.onSetupErrorListener = onSetupErrorListener;
	}

	/**
	 * IABHelperを起動するのみのSetup関数
	 *
	 */
	private void init() {

		// 購入管理のIABヘルパークラスのインスタンス生成
		this.iabHelper = new IabHelper(this.activity.get(), this.GOOGLE_PLAY_LICENSE_KEY);
		// Debug logging of the helper is always switched off here.
		this.iabHelper.enableDebugLogging(false);
		// The listener field is already assigned here although it is declared lower down: instance
		// field initializers run before the constructor body, and the constructor body is what
		// calls init.
		this.iabHelper.startSetup(this.onIabSetupFinishedListener);
	}

	/**
	 * 購入機能起動完了処理
	 */
	private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
	    @Override
	    public void onIabSetupFinished(IabResult result) {
			String tag = TAG + "#onIabSetupFinished";

			DebugLogger.d(tag, "start");

			// Failure covers two cases: the setup result is not a success, or disponse set the
			// helper to null before this callback ran; each is logged separately but reported only
			// once.
			if (!result.isSuccess() || (BillingClient.this.iabHelper == null) ) {
		        if (!result.isSuccess()) {
			        // 購入機能起動失敗.
		        	Log.e(tag, "購入セットアップ失敗");
		        	Log.e(tag, result.toString());
		        }
		        if (BillingClient.this.iabHelper == null) {
					Log.e(tag, "IabHelper is null");
				}

		        // The whole IabResult is passed on, even when the only problem is a null helper
		        // and the result itself reports success.
		        if(onSetupErrorListener != null) {
		        	onSetupErrorListener.onSetupError(result);
		        }

            } else {
                // 購入機能起動完了.
            	DebugLogger.d(tag, "IabHelper setup finish");
            }

            DebugLogger.d(tag, "end");
        }
	};

    /**
     * エラー処理インターフェース
     */
    public interface OnSetupErrorListener {
    	/**
    	 * Called from onIabSetupFinished only on failure, with the result the helper delivered.
    	 */
    	public void onSetupError(IabResult result);
	}
}
