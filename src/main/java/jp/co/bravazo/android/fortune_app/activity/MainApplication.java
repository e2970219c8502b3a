/*
 * Application subclass that keeps a static reference to itself and, when the process starts,
 * initialises Firebase tracking, the Facebook app-events SDK and Yahoo! MobileInsight, turning on
 * Facebook SDK debug logging when Utility.isDubug reports debug mode.
 */
package jp.co.bravazo.android.fortune_app.activity;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.util.YahooMobileinsightManager;

public class MainApplication extends Application {
	/** シングルトンなMainApplicationのインスタンス */
	private static MainApplication mInstance = null;
    private static final String TAG = MainApplication.class.getSimpleName();

    /**
	 * アプリケーション起動時の初期化
	 *
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        String tag = TAG + "#" + "onCreate";
		// Before Application.onCreate has run, getInstance returns null.
		mInstance = this;

		// The returned instance is discarded; the call is made so that the manager is set up
		// before any screen tracks events.
		FirebaseManager.getInstance(this.getApplicationContext()); //後はこのインスタンスからトラッキング

        // AppEventsLogの初期化 (the SDK's start-up provider has normally initialised it already;
        // where none ran, as under Robolectric, it is initialised here)
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // Yahoo! MobileInsight の初期化
        YahooMobileinsightManager.init(this);

        boolean dubug = Utility.isDubug(getApplicationContext());
        Log.i(tag, "isDebugMode = " + dubug);
        // App-events logging is added to the SDK's logging behaviours only in debug mode;
        // otherwise the SDK keeps its defaults.
        if (dubug) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
	}

	/** MainApplicationのインスタンスを返す */
	public static synchronized MainApplication getInstance()
	{
	    return mInstance;
	}
}
