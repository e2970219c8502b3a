/*
 * Builds HTTPS URLs for two menu JSON files on a fixed host and downloads them with
 * ConnectionUtility.startHttpGet. The first path segment comes from the s3_env string resource and
 * the second from server_app_unique. getMenuList returns the parsed menu list and throws
 * BravazoServerException when the download yields null or the text is not a JSON object.
 * getMenuVersion goes through the private getMenuVersionJson, which reads the response into a
 * MenuVersionJsonBean, and turns any BravazoServerException into version 0.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.util.Log;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.MenuVersionJsonBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * メニュリストutilty
 * menu.jsonファイルの取得・バージョンなどの処理を集約する
 *
 */
public class MenuUtility {
    /** ログ用タグ */
    private static final String TAG = MenuUtility.class.getSimpleName();
    /** 占いメニューの存在するS3のサーバー */
    private static final String S3_SEVER = "menu-assets.example";

    /**
     * コンストラクタ.
     */
    private MenuUtility() {
    }

    /**
     * S3上のmenuのJsonファイルからmenuList情報を全て取得する.
     * @param context mContext
     * @return menuListJSON
     * @throws BravazoServerException
     */
    public static JSONObject getMenuList(Context context) throws BravazoServerException {
        // Used as the log tag for the URL log line.
        final String method = TAG + "#getMenuList";

        StringBuilder urlSb = new StringBuilder();
        urlSb.append("https://");
        urlSb.append(S3_SEVER);
        urlSb.append("/");
        urlSb.append(context.getResources().getString(R.string.s3_env));
        urlSb.append("/");
        urlSb.append(context.getResources().getString(R.string.server_app_unique));
        urlSb.append("/menu/menus_android.json");

        // url生成
        String url = urlSb.toString();
        DebugLogger.i(method, StringUtility.append("url =   ", url));
        String response = ConnectionUtility.startHttpGet(url, null);
        Log.d(TAG + "#getMenuList", "response[" + response + "]");
        // A null response is treated as a failed download and reported as a checked
        // BravazoServerException, never as a null return.
        if (response == null) {
            throw new BravazoServerException("通信に失敗しました。");
        }
        try {
            // On a parse failure the full response text goes into the exception message, but the
            // JSONException is only printed and not attached as the cause.
            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException("menu.jsonの生成に失敗しました。\n response = " + response);
        }
    }

    /**
     * S3上のメニューバージョンJSONを取得します.<br>
     * @param context context
     * @throws BravazoServerException  取得失敗時、またはmenuversionjsonを作成時に変換に失敗。
     * @return メニューバージョン情報
     */
    private static MenuVersionJsonBean getMenuVersionJson(Context context) throws BravazoServerException {
        final String method = TAG + "#getMenuVersionJson";
        // Same URL prefix as getMenuList, ending in menu_version_android.json, so both builders
        // must change together if the host layout changes.
        StringBuilder urlSb = new StringBuilder();
        urlSb.append("https://");
        urlSb.append(S3_SEVER);
        urlSb.append("/");
        urlSb.append(context.getResources().getString(R.string.s3_env));
        urlSb.append("/");
        urlSb.append(context.getResources().getString(R.string.server_app_unique));
        urlSb.append("/menu/menu_version_android.json");

        // url生成
        String url = urlSb.toString();
        DebugLogger.d(method, StringUtility.append("url = ", url));
        String response = ConnectionUtility.startHttpGet(url, null);
        if (response == null) {
            throw new BravazoServerException("メニューバージョンの取得に失敗しました。");
        }
        try {
            JSONObject obj = new JSONObject(response);
            // Unlike getMenuList, a JSONException here is passed on as the cause of the
            // BravazoServerException.
            return new MenuVersionJsonBean(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException("menu_version_android.jsonの生成に失敗しました。 \n response = " + response, e);
        }
    }

    /**
     * S3上のメニューバージョンを取得します.<br>
     * @param context context
     * @return メニューバージョン。取得失敗時は0。
     */
    public static int getMenuVersion(Context context){
        // 0 is returned on any BravazoServerException, so a server version of 0 cannot be told apart
        // from a failure.
        int version = 0;
        // Only BravazoServerException is caught; runtime exceptions from the bean or the
        // connection still reach the caller.
        try {
            MenuVersionJsonBean mvj = getMenuVersionJson(context);
            version = mvj.getVersion();
        } catch (BravazoServerException e) {
            e.printStackTrace();
        }
        return version;
    }
}
