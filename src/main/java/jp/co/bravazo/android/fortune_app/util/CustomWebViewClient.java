/*
 * Intercepts navigation in a WebView so the app can act on it. URLs containing "native" are
 * treated as app commands and dispatched by function keyword, store and lin.ee links are opened
 * with ACTION_VIEW intents, and any other URL is left for the WebView to load. Page loads and
 * book-status requests show a spinner dialog held in mWaitDialog, which closes when the page
 * finishes or the status answer arrives. Book commands fetch status on a GetBookStatusThread,
 * write the JSON to book.json, and only then report to the OnLoadingUrlListener; a review or
 * app-download prompt may come first.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.model.thread.GetBookStatusThread;
import jp.co.bravazo.android.fortune_app.model.thread.SendTrackAnalyticsThread;

import org.json.JSONObject;

public class CustomWebViewClient extends WebViewClient {
	private static final String TAG = CustomWebViewClient.class.getSimpleName();

	/**
	 * Held weakly so this client does not keep the listener alive; post drops the callback once it
	 * is cleared.
	 */
	private WeakReference<OnLoadingUrlListener> listener;

	/**
	 * Held weakly; the intent openers and the dialog code that check it return quietly when the
	 * activity is gone.
	 */
	private WeakReference<Activity> activity;

	/**
	 * At most one spinner at a time: createLoadingDialog closes any current one before making a
	 * new one, and closeLoadingDialog always nulls the field.
	 */
	private ProgressDialog mWaitDialog;

	public CustomWebViewClient(Activity activity, OnLoadingUrlListener listener) {
		this.activity = new WeakReference<Activity>(activity);
		this.listener = new WeakReference<OnLoadingUrlListener>(listener);
	}

	/**
	 * Webページの読み込み開始時、ダイアログを表示する
	 */
	@Override
	public void onPageStarted(final WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Runs on every page start, including redirects; because createLoadingDialog closes the
		// previous spinner first, repeated starts replace the dialog rather than stacking several.
		createLoadingDialog();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// Closes the spinner from onPageStarted, or one left by a book-status request that has not
		// answered yet.
		closeLoadingDialog();
	}

	/**
	 * urlをloadさせるかアプリで処理するかを選択.
	 * 
	 * @param view
	 * @param url
	 * @return trueの時アプリで処理し、webviewにはloadしない.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Only a non-empty URL is inspected; returning false lets the WebView load the URL itself.
		if (!StringUtility.isNullOrEmpty(url)) {
			return this.urlLoading(view, url);
		}

		// 読み込むurlがnullや空文字はだめ
		return false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest res) {
		// Newer callback form that receives a request object; it takes the URL string from the
		// request and follows the same path as the string overload.
		final String url = res.getUrl().toString();

		if (!StringUtility.isNullOrEmpty(url)) {
			return this.urlLoading(view, url);
		}

		// 読み込むurlがnullや空文字はだめ
		return false;
	}

	/**
	 * Returns true when the app handled the URL and the WebView must not load it. Returns false
	 * only for URLs that match none of the three groups.
	 */
	private boolean urlLoading(final WebView view, final String url) {
		final String logTag = TAG.concat("#urlLoading");
		Log.d(logTag, "start urlLoading");
		DebugLogger.i(logTag, "url = ", url);

		// Keywords are found with contains, so the order of tests matters. "open_menu" is inside
		// "open_menu_list" and "open_book" is inside "open_book_menu_schedule", which is why the
		// longer keyword is tested first in each case.
		if (url.contains(Define.MODE_NATIVE)) {
			if (url.contains(Define.FUNC_OPEN_MENU_LIST)) {
				// メニューリスト表示
				post(view, url, Define.FUNC_OPEN_MENU_LIST);
			} else if (url.contains(Define.FUNC_OPEN_MENU)) {
				// 易占メニュー選択
				sendAnalytics(view.getContext(), url);
				// Analytics is sent before the listener hears about the menu; sendAnalytics starts
				// its own thread, so this call does not wait for it.
				post(view, url, Define.FUNC_OPEN_MENU);
			} else if (url.contains(Define.FUNC_OPEN_BOOK_MENU_SCHEDULE)) {
				// 書籍スケジュール
				loadBookScheduleUrl(view, url);
			} else if (url.contains(Define.FUNC_OPEN_BOOK)) {
				// 書籍ステータス取得
				loadOpenBookUrl(view, url);
			} else if (url.contains(Define.FUNC_OPEN_SELF_PROFILE)) {
				// 自分のプロフィール表示は何もしない
			} else if (url.contains(Define.FUNC_OPEN_SETTINGS)) {
				// 設定画面(お知らせ通知のフラグ管理)表示
				post(view, url, Define.FUNC_OPEN_SETTINGS);
			} else if (url.contains(Define.FUNC_OPEN_SAFARI)) {
				// Opens the URL given in the url query parameter, not this URL itself.
				startOpenSafari(url);
			} else if (url.contains(Define.FUNC_OPEN_RESULT)) {
				// 判定結果
				post(view, url, Define.FUNC_OPEN_RESULT);
			} else if (url.contains(Define.FUNC_OPEN_DAILY_RESULT)) {
				// 本日の運命
				post(view, url, Define.FUNC_OPEN_DAILY_RESULT);
			} else if (url.contains(Define.FUNC_OPEN_LINK_CLICK)) {
				// リンククリック時
				post(view, url, Define.FUNC_OPEN_LINK_CLICK);
			}
		} else if (url.contains("market://") || url.contains("https://play.google.com/")) {
			// Store links go to an intent as they are, so the Play app or a browser can handle
			// them.
			startOpenGooglePlay(url);
		} else if (url.contains("lin.ee")) {
			openExternalBrowser(url);
		} else {
			Log.w(logTag, "不明なURL url = " + url);
			// Unknown URLs are logged and handed back to the WebView to load normally.
			return false;
		}

		// URLをこちらで処理した場合、Webviewには飛ばさない.
		return true;
	}

	/**
	 * Only delegates to the superclass; no resource loads are filtered here.
	 */
	@Override
	public void onLoadResource(final WebView view, final String url) {
		super.onLoadResource(view, url);
	}

	/**
	 * 接続エラーなどが発生しURL読み込みが失敗した場合、ログ出力のみ行う.
	 */
	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		// Older error callback; it only logs the code, description and URL and leaves the page as
		// it is.
		super.onReceivedError(view, errorCode, description, failingUrl);

		final String logTag = TAG.concat("#onReceivedError");
		Log.d(logTag, "start onReceivedError");
		Log.w(logTag, StringUtility.append("errorCode = ", errorCode));
		Log.w(logTag, StringUtility.append("description", description));
		Log.w(logTag, StringUtility.append("failingUrl", failingUrl));
		Log.d(logTag, "end onReceivedError");
	}

	@Override
	public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
		super.onReceivedError(view, request, error);

		final String logTag = TAG.concat("#onReceivedError");
		Log.d(logTag, "start onReceivedError");
		Log.w(logTag, StringUtility.append("WebResourceRequest = ", request));
		Log.w(logTag, StringUtility.append("WebResourceError", error));
		Log.d(logTag, "end onReceivedError");
	}

	/**
	 * LoadingUrlListener分のコールバック.
	 * 
	 * @param view
	 * @param url
	 * @param func
	 */
	private void post(final WebView view, final String url, final String func) {
		// The listener may already be collected, because only a weak reference is held; in that
		// case the command is dropped without notice.
		final OnLoadingUrlListener l = listener.get();
		if (l != null) {
			l.onLoadingUrl(view, url, func);
		}
	}

	/**
	 * ローディング画面表示用ダイアログ生成.
	 */
	private void createLoadingDialog() {
		// Closing first keeps a single spinner when page loads and book-status requests overlap.
		closeLoadingDialog();

		// ダイアログボックスを表示させる。
		mWaitDialog = new ProgressDialog(activity.get());
		// 出力したいメッセージを設定
		mWaitDialog.setMessage("読み込み中");
		// ProgressDialogのスタイルを、STYLE_SPINNERに設定。
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();
	}

	/**
	 * ローディング画面用ダイアログを閉じる.
	 */
	private void closeLoadingDialog() {
		// The dialog may already be gone, for example after the user dismisses it, so dismiss is
		// called only while it is showing.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
		mWaitDialog = null;
	}

	/**
	 *
	 * アナリティクスの送信処理.
	 * 
	 * @param context
	 * @param url
	 */
	private void sendAnalytics(final Context context, final String url) {
		final String logTag = TAG.concat("#sendAnalytics");

		// パラメータを分解
		final int paramPos = url.indexOf("?");
		final String str = url.substring((paramPos + 1));

		final HashMap<String, String> params = Utility.getQueryCustomMap(str);
		// Without _tec no request can be built, so only a warning is logged.
		if (params.get("_tec") != null) {
			// user情報を確立
			final UserJsonBean userBean = new UserJsonBean(context);

			// アナリティクス送信.
			new SendTrackAnalyticsThread(context, userBean, params).start();

		} else {
			Log.w(logTag, "_tec is null params = " + params.toString());

			// _tecが取得できてない場合は、リクエストを生成できない為、送信しない.
		}
	}

	/**
	 *
	 * 書籍スケジュール用の書籍ステータス取得.
	 * 
	 * @param view
	 * @param url
	 */
	private void loadBookScheduleUrl(final WebView view, final String url) {
		// The book name is null here, so the thread looks up status without a specific title.
		startGetBookStatusThread(view, url, null, Define.FUNC_OPEN_BOOK_MENU_SCHEDULE);
	}

	/**
	 * 書籍着脱処理.
	 * 
	 * @param view
	 * @param url
	 */
	private void loadOpenBookUrl(final WebView view, final String url) {

		// パラメータを截取
		final int paramPos = url.indexOf("?");
		final String str = url.substring((paramPos + 1));

		// map化
		final HashMap<String, String> params = Utility.getQueryCustomMap(str);
		// Without book_name nothing happens: no dialog and no callback, yet urlLoading still
		// returns true, so the WebView does not load the URL either.
		if (params.containsKey("book_name")) {
			// パラメータからタイトルを取得.
			final String targetName = params.get("book_name");

			// require_review takes priority over appdl when a URL carries both.
			if (params.containsKey("require_review")) {
				// アプリ評価お願いの表示.
				requestReview(view, url, targetName);

			} else if (params.containsKey("appdl")) {
				// アプリインストールのお願いの表示
				requestAppDl(view, url, targetName, params);

			} else {
				// 着脱ボタン
				startGetBookStatusThread(view, url, targetName, Define.FUNC_OPEN_BOOK);
			}
		}
	}

	/**
	 * アプリのレビュー処理.
	 *
	 * @param web WebView
	 * @param url リクエストURL
	 * @param targetName 書籍名
	 */
	private void requestReview(final WebView web, final String url, final String targetName) {
		final Activity act = activity.get();
		if (act != null) {
			final SharedPreferences mPrefs = act.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

			boolean isReviewedKey = mPrefs.contains("is_reviewed");
			boolean isReviewed = mPrefs.getBoolean("is_reviewed", false);

			// The prompt is skipped only when is_reviewed has been stored as true; a missing key
			// counts as not reviewed.
			if (isReviewedKey && isReviewed) {
				// 評価済、着脱GET実施.
				startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
			} else {
				// レビューがお願いされていないので、レビュー依頼ダイアログ表示.

				// ダイアログ生成.
				AlertDialog.Builder dialog = new AlertDialog.Builder(act);

				// A stored review_request_text replaces the built-in wording; an empty value falls
				// back to the two default sentences.
				final String reviewText = mPrefs.getString("review_request_text", "");
				String text = reviewText;

				if (StringUtility.isNullOrEmpty(reviewText)) {
					text = "より良いアプリにするために是非レビューにご協力ください！\n";
					text = text.concat("ご協力いただいた方全員に【特別な鑑定】をプレゼントいたします。\n");
				}

				dialog.setTitle("アプリ評価のお願い");
				dialog.setMessage(text);
				dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 評価済みとしてストアを開く.
						mPrefs.edit().putBoolean("is_reviewed", true).commit();
						// Opens this app's own store page, with the ID taken from getPackageName.
						final Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						act.startActivity(intent);

						// 書籍データGET
						startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
					}
				});
				dialog.setNegativeButton("後で", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Either button ends in the same book-status fetch; only "はい" also stores
						// is_reviewed, which stops the prompt from showing again.
						dialog.cancel();

						// 書籍データGET
						startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
					}
				});

				dialog.show();
			}
		}
	}

	/**
	 * アプリインストールのリクエスト処理.
	 *
	 * @param web WebView
	 * @param url リクエストURL
	 * @param targetName 書籍名
	 * @param params URLパラメータ
	 */
	private void requestAppDl(final WebView web, final String url, final String targetName, final HashMap<String, String> params) {
		final Activity act = activity.get();
		if (act != null){

			// The appdl value is the package name to check; if it is absent, nothing happens.
			final String appdl = params.get("appdl");
			if (appdl == null) {
				return;
			}

			try {
				// パッケージ取得.
				final PackageManager pm = act.getPackageManager();
				// Used only as an installed check: NameNotFoundException means the package is
				// missing and the prompt is shown.
				pm.getApplicationInfo(appdl, PackageManager.GET_META_DATA);

			} catch (PackageManager.NameNotFoundException e) {
				DebugLogger.d(TAG.concat("#requestAppDl"), "インストールされていない[" + appdl + "]");

				// ダイアログ生成.
				AlertDialog.Builder dialog = new AlertDialog.Builder(act);

				final String text = "この手紙を読む前におすすめアプリダウンロードしませんか？\n"
						+ "アプリのダウンロードは無料です。\n";

				dialog.setTitle("アプリダウンロードのお願い");
				dialog.setMessage(text);
				dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 対象アプリのストアページを開く.
						final Uri uri = Uri.parse("market://details?id=" + appdl);
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						// This path opens the store page only; it does not fetch book status or
						// notify the listener.
						act.startActivity(intent);
					}
				});
				dialog.setNegativeButton("後で", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						// 書籍データGET
						startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
					}
				});

				dialog.show();
				// Returning here keeps the fetch below for the case where the package is already
				// installed.
				return;
			}

			// 書籍データGET
			startGetBookStatusThread(web, url, targetName, Define.FUNC_OPEN_BOOK);
		}
	}

	/**
	 * Replaced on every request, so it refers to the listener of the most recent request.
	 */
	private GetBookStatusThread.OnGetBookStatusFinishListener bookStatusListener;

	/**
	 * 書籍ステータス取得処理.
	 * 
	 * @param view
	 * @param url
	 * @param bookName
	 * @param func
	 */
	private void startGetBookStatusThread(final WebView view, final String url, final String bookName, final String func) {

		// 通信マーク用表示.
		createLoadingDialog();

		// The thread holds its listener weakly, so the client keeps it until the answer comes.
		new GetBookStatusThread(view.getContext(), bookName, bookStatusListener = new GetBookStatusThread.OnGetBookStatusFinishListener() {
			// Runs when the thread reports back. The spinner is closed first; the listener is told
			// only after a non-null JSON has been written to book.json.
			@Override
			public void onGetBookStausFinish(final JSONObject json) {

				// 通信マークを閉じる
				closeLoadingDialog();

				// 書籍データ保存
				if (CustomWebViewClient.saveBookJson(view.getContext(), json)) {
					// 書籍データ保存完了.
					CustomWebViewClient.this.post(view, url, func);
				}
			}
		}).start();
	}

	/**
	 * urlパラメータのURLを外部ブラウザで開く.
	 * 
	 * @param url
	 */
	private void startOpenSafari(final String url) {

		final Activity activity = this.activity.get();
		if (activity == null) {
			return;
		}

		// パラメータを截取
		final int paramPos = url.indexOf("?");
		final String str = url.substring((paramPos + 1));

		// map化
		final HashMap<String, String> params = Utility.getQueryCustomMap(str);

		try {
			// The url parameter is percent-decoded before parsing. Any failure here, such as a
			// missing or undecodable parameter or no app to handle the intent, is caught and only
			// printed.
			final Uri uri = Uri.parse(URLDecoder.decode(params.get("url"), "UTF-8"));
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GooglePlayを開く.
	 * 
	 * @param url
	 */
	private void startOpenGooglePlay(final String url) {
		final Activity activity = this.activity.get();
		if (activity == null) {
			return;
		}
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		activity.startActivity(intent);

	}

	/**
	 * 端末の外部ブラウザを使用する.
	 * 
	 * @param url
	 */
	private void openExternalBrowser(final String url) {
		final Activity activity = this.activity.get();
		if (activity == null) {
			return;
		}
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Used for lin.ee links; the device chooses which app opens the URL.
		activity.startActivity(intent);
	}

	/**
	 * 書籍情報保存.
	 *
	 * @param context Context.
	 * @param json jsonデータ.
	 * @return 保存に成功した場合true
	 */
	private static boolean saveBookJson(final Context context, final JSONObject json) {
		// Returns false for null JSON or for a failed write; the caller then skips the listener
		// callback.
		final String logTag = TAG.concat("#saveBookJson");
		boolean result = false;

		if (json != null) {
			try {
				Utility.writeLocalData(json.toString(), context, "book.json");
				result = true;

			} catch (BravazoServerException e) {
				e.printStackTrace();
				Log.w(logTag, "book情報の保存に失敗しました");
			}
		}
		return result;
	}

	/**
	 * SSL証明書のエラー時、ログを出力する.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The superclass runs first, and its default handling of the error is kept; this override
		// only adds logging of the handler and the error.
		super.onReceivedSslError(view, handler, error);

		final String logTag = TAG.concat("#onReceivedSslError");
		Log.d(logTag, "start onReceivedSslError");
		Log.w(logTag, "SslErrorHandler = " + handler.toString());
		Log.w(logTag, "SslError = " + error.toString());
		Log.d(logTag, "end onReceivedSslError");
	}

	/**
	 * urlLoading処理後のリスナー.
	 */
	public interface OnLoadingUrlListener {
		/**
		 * The func value is the Define.FUNC_ keyword that matched, or the one passed along after
		 * the book-status fetch.
		 */
		void onLoadingUrl(WebView view, String url, String func);
	}
}
