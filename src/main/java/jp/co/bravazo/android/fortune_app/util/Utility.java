/*
 * Static helpers shared across the app. They cover time text, caller lookup from the stack,
 * exception text and the support-mail body. They also split and join query strings, save and load
 * UTF-8 text in app-private files, check launch and review flags in SharedPreferences, decode URLs
 * and convert between dp and px. None of the methods keep state of their own. Those touching
 * files, preferences or resources go through the Context passed in, while the dp/px conversions
 * reach the application through MainApplication.getInstance().
 */
package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.MainApplication;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    private static final String TAG = Utility.class.getSimpleName();

    private Utility() {

    }

    /**
     * Formats the current moment in the default time zone with a 24-hour, zero-padded pattern, so
     * the strings sort in time order.
     */
    public static String getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }

    /**
     * Index 0 of the fresh stack is this method itself, so num 0 names the direct caller and num 1
     * the caller's caller; a num past the stack depth throws ArrayIndexOutOfBoundsException.
     */
    public static String getParentMethodName(final int num) {
        StackTraceElement ste = new Throwable().getStackTrace()[num + 1];
        return ste.getClassName() + "#" + ste.getMethodName();
    }

    public static String getTrace(final Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        e.printStackTrace(pw);

        // The text is captured before the writers are closed, so the fallback message replaces it
        // only if closing throws.
        String trace = sw.toString();

        try {
            sw.flush();
            sw.close();
            pw.flush();
            pw.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            trace = "スタックトレースを取得できませんでした。";
        }
        return trace;
    }

    /**
     * Builds the user agent line, a line with the version name and the server_app_unique string,
     * and the user ID line, then appends a fixed template; if the app's own package info cannot be
     * read, the result is an empty string.
     */
    public static String infoMailBody(final Context context) {
        /* UserAgentの取得*/
        WebView wv = new WebView(context);
        WebSettings ws = wv.getSettings();
        String userAgent = ws.getUserAgentString();

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        // ユーザーID
        UserJsonBean userJsonBean = new UserJsonBean(context);

        String mailPrefixString = userAgent + "\n"
                + "version : " + packageInfo.versionName + ", "
                + context.getResources().getString(R.string.server_app_unique)
                + "\n" + "UID : " + userJsonBean.getId() + "\n";

        // メール本文定型文
        String mailSuffixString = "■上記は消さないでください\n----------\n【以下にお問い合わせ内容をご記入ください】\n";
        return mailPrefixString + mailSuffixString;
    }

    /**
     * An empty query yields one entry mapping "" to "", a null query throws NullPointerException,
     * and names and values are kept as sent, without URL-decoding.
     */
    public static HashMap<String, String> getQueryCustomMap(final String query) {
        String[] params = query.split("&");
        HashMap<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            // A pair with nothing after '=', or with no '=', gets "". Text after a second '=' is
            // dropped, and a repeated name keeps its last value.
            String[] pair = param.split("=");
            String name = pair[0];
            String value = pair.length > 1 ? pair[1] : "";
            map.put(name, value);
        }

        return map;
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name in app-private storage; any failure
     * while opening or writing is rethrown as BravazoServerException with the cause attached.
     */
    public static void writeLocalData(final String targetStringData, final Context context, final String fileName) throws BravazoServerException {
        String TAG_METHOD = TAG.concat("#writeLocalData");
        DebugLogger.d(TAG_METHOD, "start writeLocalData");
        DebugLogger.i(TAG_METHOD, "fileName = ", fileName);
        DebugLogger.i(TAG_METHOD, "targetString = ", targetStringData);

        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            writer.append(targetStringData);
            writer.close();
        } catch (Exception e) {
            throw new BravazoServerException("ローカルファイルへの書き込みでエラー", e);
        }
        DebugLogger.d(TAG_METHOD, "end writeLocalData");
    }

    /**
     * Reads back what writeLocalData stored, but readLine drops line breaks, so a stored "a\nb"
     * comes back as "ab"; a missing or unreadable file gives an empty string, as does an empty
     * one.
     */
    public static String loadLocalData(final Context context, final String fileName) {
        StringBuilder builder = new StringBuilder();
        try {
            FileInputStream fis = context.openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String lineBuffer;
            while ((lineBuffer = reader.readLine()) != null) {
                builder.append(lineBuffer);
            }
            reader.close();
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True when fortune_pref has no launch_date or it differs from today's date in yyyy/MM/dd
     * form; this method only reads, and a stored value must use that same slash form to ever
     * match.
     */
    public static boolean isAnotherDay(final Context context) {
        SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);

        if (!pref.contains("launch_date") || !(pref.getString("launch_date", ""))
                .equals(new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime()))) {
            return true;
        }
        return false;
    }

    /**
     * True only when require_review in the config is a string parsing to 1 and is_reviewed is
     * missing or false; a null config, a missing or non-numeric require_review, or any other
     * number gives false.
     */
    public static boolean isReviewed(final SharedPreferences sharedPref, final JSONObject cfgJson) {
        if (cfgJson == null) {
            return false;
        }
        try {
            int requireReview = Integer.parseInt(cfgJson.getString("require_review"));
            if (requireReview == 1) {
                return !sharedPref.contains("is_reviewed") || !sharedPref.getBoolean("is_reviewed", false);
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Map型の通信パラメータからHTTPで送信可能な文字列を生成する
     */
    public static String createHttpParams(final LinkedHashMap<String, String> params) {

        String paramString = "";

        // Joins entries in insertion order as name=value pairs separated by '&', without
        // URL-encoding; {a:1, b:2} becomes "a=1&b=2", and an empty map gives "".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (paramString.equals("")) {
                paramString += entry.getKey() + "=" + entry.getValue();
            } else {
                paramString += "&" + entry.getKey() + "=" + entry.getValue();
            }
        }

        return paramString;
    }

    /**
     * URLデコード処理
     *
     * @param str URLエンコードされた文字列
     * @return String 渡された文字列のデコードされた文字列
     */
    public static String decodeUrl(final String str, final String code) {
        String TAG_METHOD = TAG.concat("#decodeUrl");
        if (str == null) {
            Log.w(TAG_METHOD, "str is null");
            return null;
        }

        String resultStr = null;

        try {
            // URLDecoder also turns '+' into a space, so "a+b%21" decodes to "a b!"; an
            // unsupported charset name leaves the result null, while a malformed escape throws
            // IllegalArgumentException.
            resultStr = URLDecoder.decode(str, code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.w(TAG_METHOD, "str = ".concat(str));

        }
        return resultStr;
    }

    public static final void sleep(long time) {
        try {
            // An interrupt ends the wait early and is swallowed here, leaving the thread's
            // interrupted status cleared.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean isDubug(final Context context) {
        // Only the exact resource text "true" counts as debug mode; any other value, including
        // "TRUE", counts as off.
        return "true".equals(context.getResources().getString(R.string.is_debug_mode));
    }

    public static boolean isNewerOreo() {
        // True on Android 8.0 (API 26) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private static int convertPxToDp(final int px) {
        final float scale = MainApplication.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive input: at density 1.5, 5
        // px gives 3.33 + 0.5, cast to 3 dp.
        return (int) (px/scale + 0.5);
    }

    public static int convertDpToPx(final int dp) {
        final float scale = MainApplication.getInstance().getResources().getDisplayMetrics().density;
        // At density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, cast to 5 px; at density 2.0, 10 dp gives 20
        // px.
        return (int) (dp*scale + 0.5);
    }
}
