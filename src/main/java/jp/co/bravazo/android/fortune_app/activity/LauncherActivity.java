/*
 * Splash screen shown at start-up: it displays the splash layout and runs InitSetupThread with
 * itself as the finish listener, then either moves on to MainActivity or shows a blocking error
 * dialog. On success it logs the tapped theme from the "key" extra, records the launch date and
 * stores any deep-link URI in preferences before starting MainActivity. On failure the dialog's
 * button finishes this activity.
 */
package jp.co.bravazo.android.fortune_app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.model.thread.InitSetupThread;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.FirebaseManager;
import jp.co.bravazo.android.fortune_app.util.PreferencesManager;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.notification.NotificationHelper;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;

public class LauncherActivity extends FragmentActivity implements InitSetupThread.OnInitSetupFinishListner, MessageDialogFragment.MessageDialogFragmentListener {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    // Dialog
    private static final int DIALOG_ID_ERROR_MESSAGE = 100;	// エラーメッセージ表示ダイアログ

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_splash);

        // 通知用ヘルパーのインスタンスを生成
        new NotificationHelper(this.getApplicationContext());

		// 初期処理スレッドを開始
		InitSetupThread splashThread = new InitSetupThread(this.getApplicationContext(), this);
		// The thread reports back through onSetupFinished; until then the activity stays on the
		// splash layout.
		splashThread.start();
	}

	@Override
	public void onSetupFinished(boolean result, int statusCode) {

		String tag = LauncherActivity.TAG + "#" + "onSetupFinished";

		DebugLogger.d(tag, "start onSetupFinished");
		if (result) { // 初期化成功
			Log.d(tag, "初期処理成功");
			String themeName = this.getIntent().getStringExtra("key");
			// Skipped when the extra is absent or empty, so an ordinary launch sends no event.
			if (!StringUtility.isNullOrEmpty(themeName)) {
				// タップしたテーマを送る
				DebugLogger.d(TAG + "#" + "onSetupFinished", "[" + themeName + "]");
				FirebaseManager.getInstance(this.getApplicationContext()).trackEvent(
						"アプリ起動", "launch", themeName, 0);
			}
			// 読み込んだ時の時間を保存
			this.saveLaunchDate();

			// メインアクティビティ起動
			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);

			// An empty string is written when there is no URI, so a deep link saved by an earlier
			// launch is overwritten instead of left behind; both writes happen before MainActivity
			// is started.
			Uri uri = getIntent().getData();
		    if(uri != null) {
				// ディープリンクからなら、URIを保存する。
		    	PreferencesManager.putString("deep_link_url", uri.toString());
		     } else {
		    	 PreferencesManager.putString("deep_link_url", "");
		     }
			startActivity(intent);
			// Finishing removes the splash screen from the back stack, so Back from MainActivity
			// does not return to it.
			finish();
		} else { // 初期化失敗
			Log.w(tag, "初期処理失敗");
			MessageDialogFragment dialog = MessageDialogFragment.newInstance

                    ("通信エラー",

                            "情報の取得に失敗しました。\n通信環境を確認した後、再度つなぎなおしてください。", true,

                            DIALOG_ID_ERROR_MESSAGE, this);
			// Not cancelable, so Back or an outside touch cannot dismiss it; the only way out is
			// the button, which arrives in onDialogButtonClick with DIALOG_ID_ERROR_MESSAGE.
			dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), null);
		}
		DebugLogger.d(tag, "end onSetupFinished");
	}

	@Override
	public void onDialogButtonClick(DialogFragment fragment, DialogInterface dialog, int which, int dialogId) {
        // Any button of the error dialog finishes the activity; which button was pressed is
        // ignored.
        if (dialogId == DIALOG_ID_ERROR_MESSAGE) {
			this.finish();
		}
	}

	/**
	 * 読み込んだ時の日時を保存する
	 */
	private void saveLaunchDate() {
		// Stored in the private "fortune_pref" file under "launch_date" as a four-digit year,
		// two-digit month and two-digit day separated by slashes, using the device's default time
		// zone.
		SharedPreferences settings = this.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("launch_date", new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime()));
		// commit writes synchronously on the calling thread; its boolean result is ignored.
		editor.commit();
	}

}
