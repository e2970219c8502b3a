/*
 * Registers this device's push id with the app's server. regist compares the id with the one saved
 * under "c2dm_registration_id" in "fortune_pref", then calls registRegistrationId for a first
 * registration or updateRegistrationId when the id has changed. Both end in sendRegistrationId,
 * which POSTs form parameters to the URL in the c2dm_register_url string and counts only HTTP 200
 * as success. The id is saved only after a successful send, so a failed attempt is repeated on the
 * next call to regist.
 */
package jp.co.bravazo.android.fortune_app.util.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;

public class NotificationUtility {

    private static final String TAG = NotificationUtility.class.getSimpleName();

    private static final String PARAM_NAME_DEVICE_TYPE  = "device_type";

    /**
     * アプリパッケージ名
     */
    private static final String PARAM_NAME_APP_PACKAGE  = "app_package";

    /**
     * デバイスID
     */
    private static final String PARAM_NAME_DEVICE_ID    = "device_id";

    /**
     * 登録情報更新ステータス<br>
     * 0：新規登録 1：更新
     */
    private static final String PARAM_NAME_STATUS       = "status";

    /**
     * アクセストークン
     */
    private static final String PARAM_NAME_ACCESS_TOKEN = "access_token";

    /**
     * アプリバージョン
     */
    private static final String PARAM_NAME_VERSION      = "version";

    /**
     * 通知ONOFF設定
     */
    private static final String PARAM_NAME_FLAG         = "flag";

    /**
     * Values for the "status" parameter: STATUS_REGIST for a first registration, STATUS_UPDATE
     * when replacing an earlier id.
     */
    public static final String STATUS_REGIST = "0";

    public static final String STATUS_UPDATE = "1" ;

    /**
     * register
     *
     * @param context
     * @param deviceId
     */
    public static boolean regist(Context context, String deviceId) {
        String classname = TAG+"#regist";

        DebugLogger.d(classname, "GCMRegistrationIdManager.regist called");
        boolean isSuccess = false;

        SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // すでに保存されている場合
        if (pref.contains("c2dm_registration_id")) {
            // An empty stored id counts as not yet registered and takes the update path with "" as
            // the old id. With "A" stored and "B" passed, an update is sent with old_device_id=A
            // and status 1. With "B" stored and "B" passed, no request is made and the method
            // returns false.
            String oldRegistrationId = pref.getString("c2dm_registration_id", "");

            // すでに登録済みであるか判定
            if (oldRegistrationId.equals("") || !oldRegistrationId.equals(deviceId)) {

                DebugLogger.d(classname, "ID更新処理");
                isSuccess = updateRegistrationId(context, oldRegistrationId, deviceId);
                if (isSuccess) {
                    DebugLogger.d(classname, "更新成功したのでプレフェレンスに保存");

                    editor.putString("c2dm_registration_id", deviceId); // レジストレーションIDを保存
                    editor.commit();
                } else {
                    Log.w(classname, "更新失敗したので保存せず終了");
                }
            } else {
                DebugLogger.d(classname, "ID登録済みなので終了");
            }
        } else {
            DebugLogger.d(classname, "ID新規登録");
            // A first registration sends status 0 and no old_device_id.
            isSuccess = registRegistrationId(context, deviceId);
            if (isSuccess) {
                DebugLogger.d(classname, "登録成功したのでプレフェレンスに保存");
                editor.putString("c2dm_registration_id", deviceId); // レジストレーションIDを保存
                editor.commit();
            } else {
                Log.w(classname, "登録失敗したので保存せず終了");
            }
        }

        // true only when a request made during this call got HTTP 200; an id that was already
        // registered also yields false.
        return isSuccess;
    }

    /**
     * 新規登録
     *
     * @param deviceId
     */
    private static boolean registRegistrationId(final Context context, String deviceId) {
        return sendRegistrationId(context, null, deviceId, STATUS_REGIST);
    }

    /**
     * Update Status
     *
     * @param context
     * @param deviceId
     */
    public static boolean updateRegistrationId(final Context context, String oldDeviceId, String deviceId) {
        return sendRegistrationId(context, oldDeviceId, deviceId, STATUS_UPDATE);
    }

    /**
     * レジストレーションID送信
     *
     * @param deviceId
     */
    private static boolean sendRegistrationId(final Context context, String oldDeviceId, String deviceId, String status) {

        String classname = TAG + "#sendRegistrationId";

        // Performs blocking network I/O on the calling thread, so callers must run it off the main
        // thread, where Android rejects network access.
        HttpURLConnection con = null;
        try {
            URL url = new URL(context.getResources().getString(R.string.c2dm_register_url));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            SharedPreferences prefs = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
            // Reads the same preference that FCMService uses to suppress notifications. A key that
            // was never written counts as enabled and is sent as "1".
            final boolean isPushFlag = prefs.getBoolean("c2dm_enable", true);
            String flag; // "1"or "0"  default 1
            if (isPushFlag) {
                flag = "1";
            } else {
                flag = "0";
            }

            // LinkedHashMap keeps insertion order, so old_device_id, when present, comes first and
            // the others follow in the order they are added.
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

            if (oldDeviceId != null) {
                params.put(            "old_device_id", oldDeviceId);
            }
            params.put(            PARAM_NAME_DEVICE_TYPE,  "3");
            params.put(            PARAM_NAME_APP_PACKAGE,  context.getResources().getString(R.string.app_package));
            params.put(            PARAM_NAME_DEVICE_ID,    deviceId);
            params.put(            PARAM_NAME_STATUS,       status);
            params.put(            PARAM_NAME_ACCESS_TOKEN, context.getString(R.string.push_access_token));
            params.put(            PARAM_NAME_VERSION,      pInfo.versionName);
            params.put(            PARAM_NAME_FLAG,         flag);

            String httpParams = Utility.createHttpParams(params);
            DebugLogger.i(classname, StringUtility.append("url : ", url.toString()));
            // パラメータ値にはトークンが含まれるので、名前だけを出力
            DebugLogger.i(classname, StringUtility.append("httpParams : ", params.keySet().toString()));

            // The body must be fully written and the stream closed before getResponseCode, which
            // sends the request and waits for the reply.
            PrintStream ps = new PrintStream(con.getOutputStream());
            ps.print(httpParams);
            ps.close();

            // Only 200 counts as success; any other status, including other 2xx codes, returns
            // false.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                DebugLogger.i(classname, "http status 200");
                return true;
            } else {
                String tmp = String.valueOf(con.getResponseCode());
                DebugLogger.w(classname, "bad response status!! status[", tmp, "]");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (con != null) {
                con.disconnect();
            }
        }
    }

}
