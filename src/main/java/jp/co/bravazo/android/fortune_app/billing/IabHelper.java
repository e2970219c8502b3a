/*
 * Wraps the store's billing service in setup, query, consume and purchase calls whose outcomes
 * come back as IabResult values or IabException codes. startSetup stores the service only when
 * in-app billing answers OK. Every later call reads that volatile field once, so setup must
 * succeed first and dispose cuts off what follows. One slot, asyncOperation, lets only one
 * purchase or asynchronous consume run at a time: startAsync claims it and endAsync frees it. A
 * launched purchase keeps its request code, item type and listener under this object's lock until
 * handleActivityResult or dispose takes them.
 */
package jp.co.bravazo.android.fortune_app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.InAppBillingServiceHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * アプリ内課金の窓口。
 * Talks to the store's billing service (InAppBillingServiceHolder.get()). Setup reports to its
 * listener on the main thread; queryInventory and consume are synchronous and meant for worker
 * threads; a purchase opens the store's buy intent with startActivityForResult, and its outcome is
 * handed to the purchase listener by handleActivityResult, exactly once per launch.
 * Signatures are not verified: the app holds no public key to verify them with.
 */
public class IabHelper {

	/** ログ用のタグ */
	private static final String TAG = IabHelper.class.getSimpleName();

	/** 課金サービスのレスポンスコード */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Returned whenever the helper has no service, that is before a successful setup or after
	 * dispose.
	 */
	private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;

	/** IabHelper 独自のレスポンスコード */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Also serves as the getInt default below, so a bundle that lacks a response code counts as a
	 * bad response.
	 */
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	/**
	 * Reported by launchSubscriptionPurchaseFlow without calling the service.
	 */
	private static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	/**
	 * consume accepts only in-app items; a subscription purchase fails with this code before any
	 * service call.
	 */
	private static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	/** アイテム種別 */
	private static final String ITEM_TYPE_INAPP = InAppBillingService.ITEM_TYPE_INAPP;
	/**
	 * Queried only when setup found subscriptions supported.
	 */
	private static final String ITEM_TYPE_SUBS = InAppBillingService.ITEM_TYPE_SUBS;

	/** 購入者のパッケージ名 */
	private final String packageName;

	/** リスナー呼び出し用(メインスレッド) */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Gates logDebug only; the Log.w warnings are written regardless of this flag.
	 */
	private boolean debugLogging = false;

	/** 課金サービス (null until setup succeeds, and again after dispose) */
	private volatile InAppBillingService service = null;
	/**
	 * Set during startSetup by a second isBillingSupported call. While false, queryInventory skips
	 * subscriptions and subscription purchases fail at once.
	 */
	private volatile boolean subscriptionsSupported = false;
	/**
	 * Each posted listener call checks this when it runs, so a result posted before dispose is
	 * still dropped if dispose runs first.
	 */
	private volatile boolean disposed = false;

	/** 非同期処理中の処理名 (null when none) */
	private String asyncOperation = null;

	/** 結果待ちの購入 */
	private int purchaseRequestCode;
	/**
	 * handleActivityResult builds the Purchase with this type.
	 */
	private String purchaseItemType;
	/**
	 * Non-null only while a purchase awaits its result; clearing it in handleActivityResult or
	 * dispose keeps the listener from firing twice.
	 */
	private OnIabPurchaseFinishedListener purchaseListener = null;

	/**
	 * @param ctx             購入者(アプリ)の Context
	 * @param base64PublicKey 署名検証用の公開鍵 (not used: signatures are not verified)
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the package name is kept; it is the first argument of every service call.
		this.packageName = ctx.getPackageName();
	}

	public void enableDebugLogging(boolean enable) {
		this.debugLogging = enable;
	}

	/**
	 * 課金サービスとの接続を開始する。結果はメインスレッドで listener に通知する
	 * (not after dispose).
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The service is called synchronously on the caller's thread; only the listener call is
		// deferred.
		InAppBillingService billingService = InAppBillingServiceHolder.get();
		int response;
		try {
			response = billingService.isBillingSupported(packageName, ITEM_TYPE_INAPP);
			// Subscriptions are probed only after in-app billing answers OK, so a failed setup
			// leaves the flag false and service null.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				subscriptionsSupported = (billingService.isBillingSupported(packageName, ITEM_TYPE_SUBS)
						== BILLING_RESPONSE_RESULT_OK);
				// The volatile write comes after the flag is set, so a thread that sees the
				// service also sees the flag.
				service = billingService;
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "isBillingSupported failed", e);
			// A runtime failure of the service maps to -1001 and leaves the helper without a
			// service.
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		logDebug("setup response = " + response);

		final IabResult result = new IabResult(response,
				(response == BILLING_RESPONSE_RESULT_OK) ? "Setup successful." : "Billing is not available.");
		// Posting means the listener is never called before startSetup returns, even when
		// startSetup runs on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed && listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		});
	}

	/**
	 * 商品情報と購入済みアイテムを取得する(同期処理)。
	 *
	 * @param querySkuDetails 商品情報も取得するか
	 * @param itemSkus        商品情報を取得するアイテムの SKU (null可)
	 * @param subsSkus        商品情報を取得するサブスクリプションの SKU (null可)
	 * @return 商品情報と購入済みアイテム
	 * @throws IabException 未接続、またはサービスがエラーを返した場合
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus)
			throws IabException {
		// Throws with code 2 before any query when setup has not succeeded.
		InAppBillingService billingService = getService("queryInventory");
		Inventory inventory = new Inventory();
		try {
			// Order: in-app purchases, in-app details, then the subscription pair. The first
			// failure throws, and the partly filled inventory is discarded.
			queryPurchases(billingService, inventory, ITEM_TYPE_INAPP);
			if (querySkuDetails) {
				querySkuDetails(billingService, inventory, ITEM_TYPE_INAPP, itemSkus);
			}
			if (subscriptionsSupported) {
				queryPurchases(billingService, inventory, ITEM_TYPE_SUBS);
				if (querySkuDetails) {
					querySkuDetails(billingService, inventory, ITEM_TYPE_SUBS, subsSkus);
				}
			}
		} catch (JSONException e) {
			// An IabException thrown by the helpers passes through with the service's code; only
			// JSON and runtime failures are converted here.
			throw new IabException(IABHELPER_BAD_RESPONSE, "Bad inventory data from the billing service.", e);
		} catch (RuntimeException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service failed while querying inventory.", e);
		}
		return inventory;
	}

	/**
	 * 購入済みアイテムを消費する(同期処理)。
	 *
	 * @throws IabException 未接続、トークンが無い、所有していない(8)等で消費できなかった場合
	 */
	public void consume(Purchase purchase) throws IabException {
		InAppBillingService billingService = getService("consume");
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			throw new IabException(IABHELPER_INVALID_CONSUMPTION,
					"Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		String token = purchase.getToken();
		// Purchase stores a missing purchaseToken as an empty string, so the length check is what
		// catches it.
		if (token == null || token.length() == 0) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "No token to consume " + purchase.getSku());
		}
		int response;
		try {
			response = billingService.consumePurchase(packageName, token);
		} catch (RuntimeException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Billing service failed while consuming.", e);
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			// A nonzero service code is passed through unchanged as the exception's response.
			throw new IabException(response, "Could not consume " + purchase.getSku());
		}
		logDebug("consumed " + purchase.getSku());
	}

	/**
	 * 購入済みアイテムを別スレッドで消費し、結果をメインスレッドで listener に通知する。
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		// The slot is claimed on the caller's thread, so a second asynchronous start throws before
		// any thread is made.
		startAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					consume(purchase);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed.");
				} catch (IabException e) {
					result = e.getResult();
				}
				// The slot is freed before the listener is posted, so the listener may start
				// another consume or purchase.
				endAsync();
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!disposed && listener != null) {
							listener.onConsumeFinished(purchase, finalResult);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * アプリアイテムの購入を開始する(メインスレッド)。
	 * The outcome reaches listener exactly once: at once when the store refuses the purchase
	 * (7 when already owned), otherwise through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
								   OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	/**
	 * サブスクリプションの購入を開始する(メインスレッド)。
	 */
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
											   OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		// Refused before the slot is claimed, so this failure blocks no later operation.
		if (!subscriptionsSupported) {
			notifyPurchase(listener, new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
					"Subscriptions are not available."), null);
			return;
		}
		launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * 購入画面の結果を処理する。
	 *
	 * @return 結果待ちの購入の requestCode だった場合のみ true
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener;
		String itemType;
		synchronized (this) {
			// A foreign request code returns false and leaves the pending purchase in place, so
			// the activity can pass every result here.
			if (purchaseListener == null || requestCode != purchaseRequestCode) {
				return false;
			}
			listener = purchaseListener;
			itemType = purchaseItemType;
			// Cleared under the lock, so a second delivery of the same result returns false.
			purchaseListener = null;
		}
		// Freed before notifying, so the listener can start a new operation.
		endAsync();
		logDebug("purchase resultCode = " + resultCode);

		IabResult result;
		Purchase purchase = null;
		// Example mapping: RESULT_CANCELED gives -1005; any other non-OK code gives -1006; OK with
		// no response code gives -1002; a nonzero service code such as 7 is passed on; code 0
		// without purchase JSON gives -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result " + resultCode);
		} else if (data == null || !data.hasExtra(InAppBillingService.RESPONSE_CODE)) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No response code in the purchase result.");
		} else {
			int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
			String json = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Purchase failed.");
			} else if (json == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the purchase result.");
			} else {
				try {
					// The signature extra may be absent; Purchase stores null as an empty string.
					purchase = new Purchase(itemType, json,
							data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE));
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					Log.w(TAG, "bad purchase data", e);
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
				}
			}
		}
		notifyPurchase(listener, result, purchase);
		return true;
	}

	/**
	 * 課金サービスとの接続を解放する。何度呼んでもよい。
	 * A purchase still waiting for its result is dropped.
	 */
	public void dispose() {
		// Set first, so callbacks already queued on the main looper stay silent.
		disposed = true;
		service = null;
		synchronized (this) {
			// A consume already on its worker still finishes, but its posted callback sees
			// disposed and is dropped.
			purchaseListener = null;
			asyncOperation = null;
		}
	}

	/**
	 * 購入画面を開く。
	 */
	private void launch(Activity act, String sku, String itemType, int requestCode,
						OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		// The volatile field is read once, so a concurrent dispose cannot null it between the
		// check and the use.
		InAppBillingService billingService = service;
		if (billingService == null) {
			// With no service, the listener is called at once on the caller's thread and no slot
			// is claimed.
			notifyPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
					"Billing is not set up."), null);
			return;
		}
		// Every exit below frees the slot except a successful launch, which holds it until
		// handleActivityResult or dispose.
		startAsync("launchPurchaseFlow");
		try {
			Bundle buyBundle = billingService.getBuyIntent(packageName, sku, itemType, extraData);
			int response = buyBundle.getInt(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				endAsync();
				notifyPurchase(listener, new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			Intent buyIntent = buyBundle.getParcelable(InAppBillingService.BUY_INTENT);
			// The pending fields are stored before the activity starts, so handleActivityResult
			// finds them whenever the result arrives.
			synchronized (this) {
				purchaseRequestCode = requestCode;
				purchaseItemType = itemType;
				purchaseListener = listener;
			}
			act.startActivityForResult(buyIntent, requestCode);
		} catch (RuntimeException e) {
			Log.w(TAG, "could not open the purchase screen", e);
			synchronized (this) {
				// The fields may already be parked when the failure happens; clearing the listener
				// makes a later result for this request code return false.
				purchaseListener = null;
			}
			endAsync();
			notifyPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED,
					"Could not open the purchase screen."), null);
		}
	}

	/**
	 * The listener is called directly, not posted, so unlike the setup and consume listeners it
	 * runs even after dispose.
	 */
	private void notifyPurchase(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		logDebug("purchase finished: " + result);
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * @throws IabException 未接続または解放済みの場合
	 */
	private InAppBillingService getService(String operation) throws IabException {
		InAppBillingService billingService = service;
		if (billingService == null) {
			throw new IabException(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
					"Billing is not set up; can't " + operation + ".");
		}
		return billingService;
	}

	private void queryPurchases(InAppBillingService billingService, Inventory inventory, String itemType)
			throws IabException, JSONException {
		// Owned items of one type come as parallel lists of JSON texts and signatures, matched by
		// index.
		Bundle owned = billingService.getPurchases(packageName, itemType);
		int response = owned.getInt(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Could not get the owned items.");
		}
		ArrayList<String> jsons = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		// Lists of unequal length are rejected rather than pairing a JSON text with another
		// purchase's signature.
		if (jsons == null || signatures == null || jsons.size() != signatures.size()) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Bad owned item lists.");
		}
		for (int i = 0; i < jsons.size(); i++) {
			// Inventory keys purchases by SKU, so a later entry with the same productId replaces
			// an earlier one.
			inventory.addPurchase(new Purchase(itemType, jsons.get(i), signatures.get(i)));
		}
	}

	private void querySkuDetails(InAppBillingService billingService, Inventory inventory, String itemType,
								 List<String> skus) throws IabException, JSONException {
		// A null or empty list skips the call; queryInventory(true, null, null) therefore fetches
		// purchases only.
		if (skus == null || skus.isEmpty()) {
			return;
		}
		// The SKUs are copied, so the caller's list is never handed to the service.
		Bundle details = billingService.getSkuDetails(packageName, itemType, new ArrayList<String>(skus));
		int response = details.getInt(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Could not get the item details.");
		}
		ArrayList<String> jsons = details.getStringArrayList(InAppBillingService.DETAILS_LIST);
		if (jsons == null) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "No item details.");
		}
		for (String json : jsons) {
			inventory.addSkuDetails(new SkuDetails(json));
		}
	}

	/**
	 * Shares this object's monitor with endAsync, dispose and the pending-purchase fields.
	 * Example: after launchPurchaseFlow, consumeAsync throws "Can't consume while
	 * launchPurchaseFlow is in progress."
	 */
	private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
		if (asyncOperation != null) {
			throw new IabAsyncInProgressException(
					"Can't " + operation + " while " + asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
	}

	/**
	 * Freeing a slot that is already free is allowed, so error paths need not check it.
	 */
	private synchronized void endAsync() {
		asyncOperation = null;
	}

	private void logDebug(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}

	/**
	 * 別の非同期処理(購入・消費)の実行中に開始しようとした場合の例外。
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/** 接続完了リスナー */
	public interface OnIabSetupFinishedListener {
		/**
		 * Called on the main thread, and not at all once dispose has run.
		 */
		void onIabSetupFinished(IabResult result);
	}

	/** 購入完了リスナー (info is null unless the purchase succeeded) */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** 消費完了リスナー */
	public interface OnConsumeFinishedListener {
		/**
		 * Called on the main thread with the purchase that was passed in, whether or not it was
		 * consumed.
		 */
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
