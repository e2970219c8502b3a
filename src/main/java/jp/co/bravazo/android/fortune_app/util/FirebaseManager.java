/*
 * Process-wide singleton wrapper around FirebaseAnalytics that logs screen views and events.
 * getInstance builds the object from the first Context passed and keeps it; deleteInstance drops
 * it so the next getInstance builds a new one. Both tracking methods re-fetch the analytics
 * instance when the field is null.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * FirebaseAnalytics tracker クラス
 *
 */
public class FirebaseManager {
	private static final String TAG = FirebaseManager.class.getSimpleName();
	private static FirebaseManager instance = null;
	private Context context;
	private FirebaseAnalytics mFirebaseAnalytics;

	/** コンストラクタ */
	private FirebaseManager(Context context) {
		this.context = context;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Contexts passed after the first call are ignored while the instance exists.
	 */
	public static FirebaseManager getInstance(Context context){
		if( instance == null ){
			instance = new FirebaseManager(context);
		}
		return instance;
	}

	/**
	 * Clears the held references before dropping the singleton.
	 */
	public static void deleteInstance(){
		if( instance != null ){
			instance.context = null;
			instance.mFirebaseAnalytics = null;
			instance = null;
		}
	}
	/**
	 * 画面表示
	 *
	 * @param page 画面名 (イベント名として送信)
	 */
	public void trackScreenView(String page) {
		String logTag = TAG + "#" + "trackScreenView";
		DebugLogger.d(logTag, "start trackScreenView");
		DebugLogger.i(logTag, "page = ", page);
		if(mFirebaseAnalytics == null){
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
		// The page name itself becomes the event name and no parameters are sent.
		mFirebaseAnalytics.logEvent(
				page // イベント名
				, null
				);
		DebugLogger.d(logTag, "end trackScreenView");
	}

	/**
	 * イベント記録
	 *
	 * @param category イベントカテゴリー
	 * @param action 動作 href など
	 * @param label 対象 リンク先など
	 * @param value 値
	 */
	public void trackEvent(String category, String action, String label, int value) {
		String logTag = TAG + "#" + "trackEvent";
		DebugLogger.d(logTag, "start trackEvent");
		DebugLogger.i(logTag, "category = ", category);
		DebugLogger.i(logTag, "action = ", action);
		DebugLogger.i(logTag, "label = ", label);
		DebugLogger.i(logTag, "value = ", value);
		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		bundle.putString("action", action);
		bundle.putString("label", label);
		// The int value is widened and stored as a long.
		bundle.putLong("value", value);

		if(mFirebaseAnalytics == null){
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
		// The category is sent as the event name, with category, action, label and value as bundle
		// parameters.
		mFirebaseAnalytics.logEvent(
				category // イベント名
				, bundle
				);
		DebugLogger.d(logTag, "end trackEvent");
	}
}
