/*
 * Runs first-launch setup on a worker thread and reports the outcome to a listener on the main
 * thread. run starts push-token registration, which continues later in a Firebase callback and
 * never changes the result. It then refreshes the menu JSON file, then registers or loads the user
 * and updates the device ID. A failed menu step ends the run with ERROR_CODE_GET_MENU and a failed
 * user step with ERROR_CODE_REGISTER_USER; otherwise the listener gets true and ERROR_CODE_NONE.
 * Partner profiles may be restored by a chain of UpdateProfileThread runs that share a static list
 * and counter, each finish callback starting the next send.
 */
package jp.co.bravazo.android.fortune_app.model.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.activity.MainApplication;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.restore.db.Profile;
import jp.co.bravazo.android.fortune_app.restore.db.ProfileDao;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.FileUtility;
import jp.co.bravazo.android.fortune_app.util.MenuUtility;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.PreferencesManager;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.UserUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.util.notification.NotificationUtility;

import org.json.JSONObject;

/**
 * 初回セットアップ用スレッドクラス
 *
 * 下記の処理を実行
 * - プッシュ通知のトークンを取得し、未登録なら新規登録、保存済みのものと異なる場合は登録を更新
 * - メニュー情報を取得・ファイル保存
 * - ユーザー情報を登録・保存し、必要に応じて相手情報を復元
 *
 */
public class InitSetupThread extends Thread {

    /** デバッグ用TAG */
    private static final String TAG = InitSetupThread.class.getSimpleName();

    /** 結果コード：エラー無し */
    public static final int ERROR_CODE_NONE = -1;

    /** 結果コード：メニューデータ取得失敗 */
    public static final int ERROR_CODE_GET_MENU = 100;

    /** 結果コード：ユーザー登録失敗 */
    public static final int ERROR_CODE_REGISTER_USER = 101;

    /** Context */
    private WeakReference<Context> context;

    /** 完了リスナー */
    private WeakReference<OnInitSetupFinishListner> listner;

    /** UIスレッドハンドラー */
    private Handler uiHandler;

    /**
     * デフォルトコンストラクタ
     *
     * @param context		コンテキスト
     * @param listener		リスナー
     */
    public InitSetupThread(Context context, OnInitSetupFinishListner listener) {
        // Weak references keep a finished screen from being held alive by this thread; if the
        // context is collected, run ends early, and if the listener is collected, the result is
        // dropped.
        this.context = new WeakReference<>(context);
        this.listner = new WeakReference<>(listener);

        // The handler is bound to the main looper, so listener calls land on the UI thread
        // whichever thread built this object.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * スレッドスタートメソッド
     */
    @Override
    public void run() {
        String tag = TAG.concat("#run");
        DebugLogger.d(tag, "start run");

        // If the context is already gone, run returns without calling afterInitSetUp, so the
        // listener never hears back.
        final Context context = this.context.get();
        if (context == null) {
            return;
        }

        // The same preference file is opened again inside the push-token callback and is used for
        // the menu version, user keys and token.
        SharedPreferences preferences = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

        // registerGCM only starts an asynchronous request and returns at once, so registerUser
        // below may still see the earlier saved token, or none, under c2dm_registration_id.
        registerGCM(context, preferences);

        // メニュー情報(JSON)を取得
        int menuVersion = MenuUtility.getMenuVersion(context);
        // writeFlg starts true, so when the fetch below is skipped the existing-file check is also
        // skipped.
        boolean writeFlg = true;
        // Example: stored 0 (the default) and current 5 gives 0 <= 5, so 5 is saved and the menu
        // fetched; on the next run 5 <= 5 fetches again. Only a stored value above the current one
        // skips the fetch. The version is committed before the fetch, so it stays saved even if
        // the fetch fails.
        if (preferences.getInt("menu_version", 0) <= menuVersion) {
            // 保存済みのメニューバージョンが現在のバージョン以下の場合
            preferences.edit().putInt("menu_version", menuVersion).commit();
            // getMenu yields null on a server error and writerMenuJsonFile turns null into false,
            // so one flag covers both fetch and write failure.
            writeFlg = writerMenuJsonFile(context, getMenu(context));
        }

        // 結果判定
        if (!writeFlg) {
            // 取得(or保存)の失敗の場合、既にファイルがあるかチェック
            // （１度も取得してない場合のみ本処理は失敗とするので）
            writeFlg = FileUtility.existLocalFile(context, "menus.json");
            // Failure counts only when no earlier menus.json exists; an older file lets setup go
            // on with stale menu data.
            if (!writeFlg) {
                // メニュー情報取得に失敗しました
                afterInitSetUp(false, ERROR_CODE_GET_MENU);
                DebugLogger.d(tag, "end run");
                return;
            }
        }

        // ユーザー登録
        if (!registerUser(context, preferences)) {
            // ユーザー登録に失敗しました
            afterInitSetUp(false, ERROR_CODE_REGISTER_USER);
            DebugLogger.d(tag, "end run");
            return;
        }

        // 終了リスナー呼び出し
        afterInitSetUp(true, ERROR_CODE_NONE);

        DebugLogger.d(tag, "end run");
    }

    /**
     * GCM(GooglePush通知)を登録する
     *
     * プッシュ通知が有効な場合、トークンを取得して未登録なら新規登録、
     * 保存済みのトークンと異なる場合は登録を更新する。
     *
     * @param context       コンテキスト
     * @param preferences   プリファレンス
     */
    private static void registerGCM(final Context context, final SharedPreferences preferences) {
        // A missing key defaults to true, so push is treated as enabled until the preference is
        // set to false.
        final boolean isC2dmEnable = preferences.getBoolean("c2dm_enable", true);

        // プッシュ通知が無効な場合は処理しない
        if (!isC2dmEnable) {
            return;
        }

        // Only a success listener is attached, so a failed token request ends silently and nothing
        // is stored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        // A null result is ignored, leaving the saved token unchanged.
                        if (instanceIdResult == null) {
                            return;
                        }

                        // The callback re-reads the preference file here instead of using the
                        // preferences argument; both name the same file.
                        final SharedPreferences prefs = context.getSharedPreferences(
                                "fortune_pref", Context.MODE_PRIVATE);
                        final String savedPushToken = prefs.getString(
                                "c2dm_registration_id", null);
                        final String token = instanceIdResult.getToken();
                        String tag = TAG.concat("#onSuccess");

                        DebugLogger.d(tag, "savedPushToken[" + savedPushToken + "]");
                        DebugLogger.d(tag, "token[" + token + "]");

                        final String tokenState;
                        // Example: saved null or "" gives "new"; saved equal to the fresh token
                        // stops here; any other saved value gives "update".
                        if (StringUtility.isNullOrEmpty(savedPushToken))        {     
                            // 未登録の場合（nullや""の場合も含めて）は、端末登録
                            tokenState = "new";
                        } else if (savedPushToken.equals(token)) {
                            // 最新の状態の場合は、登録処理は終了
                            return;
                        } else {
                            // 保存済みのトークンと異なる場合は登録内容を更新する
                            tokenState = "update";
                        }

                        // 新規登録の場合はregist
                        // 最新の状態以外の場合はupdate
                        // 他の場合はエラー的な挙動のためログ出力程度とする
                        if ("new".equals(tokenState)) {

                            // 新規登録の為、プッシュ端末登録実行
                            new Thread(new Runnable() {
                                // Firebase task listeners added without an executor run on the
                                // main thread, so the server call goes to its own thread.
                                @Override
                                public void run() {
                                    // The token is stored only after regist returns, so the next
                                    // launch compares against it.
                                    NotificationUtility.regist(context, token);
                                    prefs.edit().putString(
                                            "c2dm_registration_id",
                                            token).apply();
                                }
                            }).start();

                        } else if ("update".equals(tokenState)) {

                            // 最新で無い登録のため、登録の更新を実行
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both the old and new tokens are passed so the server-side
                                    // entry can be replaced; the new token is then stored.
                                    NotificationUtility.updateRegistrationId(context,
                                            savedPushToken,
                                            token);
                                    prefs.edit().putString(
                                            "c2dm_registration_id",
                                            token).apply();
                                }
                            }).start();

                        } else {

                            // 想定外のステータス
                            Log.w(tag, "[想定外のステータス]");
                        }
                    }
                });
    }

    /**
     * メニュー情報を取得
     *
     * @param context   コンテキスト
     * @return			メニュー情報
     */
    private static JSONObject getMenu(Context context) {
        // Server errors are logged and swallowed, leaving null for writerMenuJsonFile to report as
        // a failure.
        JSONObject menu = null;
        try {
            menu = MenuUtility.getMenuList(context);
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }
        return menu;
    }

    /**
     * メニューJSONファイルを出力
     *
     * @param context       コンテキスト
     * @param menuJsonData  メニューJSONファイルデータ
     * @return              true:出力成功 false:出力失敗
     */
    private static boolean writerMenuJsonFile(Context context, JSONObject menuJsonData) {
        // メニュー情報が取得できなかった場合は出力失敗
        if (menuJsonData == null) {
            return false;
        }
        try {
            Utility.writeLocalData(menuJsonData.toString(), context, "menus.json");
        } catch (BravazoServerException e) {
            e.printStackTrace();
            // A write error is logged and reported as false, which sends run to the existing-file
            // check.
            return false;
        }
        return true;
    }

    /**
     * ユーザー登録
     *
     * @param context       コンテキスト
     * @param preferences   プリファレンス
     * @return              true:登録成功 false:登録失敗
     */
    private static boolean registerUser(Context context, SharedPreferences preferences) {
        String userId, userToken;

        try {
            // Both keys must be present; if either is missing, a new user is registered and both
            // are overwritten.
            if (!preferences.contains("user_id") || !preferences.contains("user_token")) {
                // ユーザー登録
                UserJsonBean userBean = UserUtility.resistUser(context);

                // プリファレンスにユーザーIDとトークンを保存
                userId = userBean.getId();
                userToken = userBean.getToken();
                // commit writes synchronously, so the later reads in this method and elsewhere see
                // the new ID and token.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user_id", userId);
                editor.putString("user_token", userToken);
                editor.commit();
            } else {
                // The "" defaults apply only if a key exists with no string value, since both keys
                // were just checked.
                userId = preferences.getString("user_id", "");
                userToken = preferences.getString("user_token", "");
            }
        } catch (BravazoServerException e) {
            e.printStackTrace();
            // Only user registration failure fails setup; the steps below never make this method
            // return false.
            return false;
        }

        // A device-ID update failure is only logged and setup still succeeds; it runs whenever any
        // token has been saved.
        if (preferences.contains("c2dm_registration_id")) {
            // デバイスID更新
            try {
                UserUtility.updateDeviceId(context, userId, userToken,
                        preferences.getString("c2dm_registration_id", ""));
            } catch (BravazoServerException e) {
                e.printStackTrace();
            }
        }

        // 相手情報を復元
        if (preferences.contains("user_type")) {
            // Restore runs only for user type "update" before the restored flag is set;
            // restorePartnerProfile checks both again through PreferencesManager.
            String userType = preferences.getString("user_type", "new");
            boolean restored = preferences.getBoolean("is_profile_restore", false);
            if ("update".equals(userType) && !restored) {
                restorePartnerProfile();
            }
        }

        // Returning true here means user ID and token are stored, even if the device update or
        // profile restore did not finish.
        return true;
    }

    /**
     * 初回セットアップ処理後の呼び出しメソッド
     *
     * @param result		true:セットアップ成功 false:セットアップ失敗
     * @param statusCode	成功／失敗コード
     */
    private void afterInitSetUp(final boolean result, final int statusCode) {
        // The listener is read on the worker thread and captured strongly in the Runnable, so once
        // posted it is kept until the call runs.
        final OnInitSetupFinishListner listner = this.listner.get();
        if (listner != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listner.onSetupFinished(result, statusCode);
                }
            });
        }
    }

    /** リストア送信カウント */
    private static int sendCnt = 0;
    /** リストア送信前ユーザー情報 */
    private static List<ProfileJsonBean> partnerProfileData = new ArrayList<>();

    /**
     * 相手データ復元
     */
    private static void restorePartnerProfile() {
        String tag = TAG.concat("#restorePartnerProfile");
        Log.d(tag, "log start");
        // Preferences come from PreferencesManager here, not from the context's file, so the
        // earlier checks are repeated against this source.
        SharedPreferences preferences = PreferencesManager.getSharedPreferences();
        if (!preferences.contains("user_type")) {
            // ユーザータイプが無い呼び出しはあり得ない想定。
            Log.w(tag, "[ユーザータイプがない。(判定前)]");
            return;
        }
        String userType = preferences.getString("user_type", null);
        if (StringUtility.isNullOrEmpty(userType)
                || userType.equals("new")) {
            // 状態がおかしい呼び出しはあり得ない想定
            Log.w(tag, "[ユーザータイプがない、もしくは新規ユーザー(" + userType + ")]");
            return;
        }

        // 復元済の場合は処理しない
        boolean complete = preferences.getBoolean("is_profile_restore", false);
        if (complete) {
            Log.w(tag, "[相手情報が復元済]");
            return;
        }
        // The list is filled once per process: when it holds rows, an earlier setup is already
        // sending them, and a second chain would send each profile again.
        if (!partnerProfileData.isEmpty()) {
            return;
        }

        // 相手のプロファイル情報をDB検索
        ProfileDao dao = new ProfileDao(MainApplication.getInstance());
        // Rows from listYou are copied field by field into request beans; the static list outlives
        // this call so the callback can walk it.
        List<Profile> restoreDataList = dao.listYou();
        for (Profile data : restoreDataList) {
            // プロファイル送信情報作成
            ProfileJsonBean dataBean = new ProfileJsonBean();
            dataBean.setNickname(data.getNickname());
            dataBean.setBirthDate(data.getBirthDate());
            dataBean.setBirthTime(data.getBirthTime());
            dataBean.setBirthPlace(data.getBirthPlace());
            dataBean.setSex(data.getSex());

            // リストに追加しておく
            partnerProfileData.add(dataBean);
        }

        // 相手情報を復元（1件ずつ順番に送信）
        if (partnerProfileData.size() > 0) {
            // The counter is reset before the first send; if listYou returns no rows nothing is
            // sent and the restored flag stays unset, so a later setup tries again.
            sendCnt = 0;
            registrationPartner();
        }
        Log.d(tag, "log end");
    }
    // 相手情報再登録リスナー
    private static UpdateProfileThread.OnUpdateProfileFinishListner restorePartnerListener
            = new UpdateProfileThread.OnUpdateProfileFinishListner() {
        /**
         * 登録実行後の処理
         *
         * @param contents 送信結果
         * @param isSuccess 送信成功／失敗
         */
        @Override
        public void onUpdateProfileFinish(JSONObject contents, boolean isSuccess) {
            // Both results are only logged; a failed send still advances to the next profile.
            Log.d(TAG.concat("#onUpdateProfileFinish"), "isSuccess[" + isSuccess + "]");
            Log.d(TAG.concat("#onUpdateProfileFinish"), "contents[" + contents + "]");
            // 更新が終わった時点で処理
            sendCnt++;
            // Example with 3 profiles: indices 0, 1 and 2 are sent in turn as sendCnt rises to 1
            // and 2; at 3 the chain stops and the restored flag is set.
            if (sendCnt < partnerProfileData.size()) {
                // 次の相手情報を送信
                registrationPartner();
            } else {
                // リストアに失敗したものは結果を返さず、ログ出力のみ
                Log.d(TAG.concat("#onUpdateProfileFinish"), "[終了]");
                // リストア済フラグON
                SharedPreferences preferences = PreferencesManager.getSharedPreferences();
                // The flag is set once every profile has been attempted, whether or not each send
                // succeeded, so failed profiles are not retried.
                preferences.edit().putBoolean("is_profile_restore", true).apply();
            }
        }
    };
    /**
     * 相手情報再登録
     */
    private static void registrationPartner() {
        // 相手のプロファイルを1件ずつ更新
        UpdateProfileThread thread = new UpdateProfileThread(
                MainApplication.getInstance(),
                new UserJsonBean(MainApplication.getInstance()),
                partnerProfileData.get(sendCnt), true, false, restorePartnerListener);
        // Sends the profile at index sendCnt; the next one starts only from
        // restorePartnerListener, so at most one send runs at a time.
        thread.start();
    }


    /**
     * 初回セットアップ終了リスナーインターフェース
     *
     */
    public interface OnInitSetupFinishListner {

        /**
         * セットアップ終了後呼び出しメソッド
         *
         * @param result	true:セットアップ成功 false:セットアップ失敗
         * @param statusCode	ステータスコード
         */
        void onSetupFinished(boolean result, int statusCode);
    }
}
