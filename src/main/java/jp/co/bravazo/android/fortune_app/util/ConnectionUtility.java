/*
 * Sends HTTP GET and POST requests and returns the response body as a string, or null when every
 * attempt fails. The public methods first build a parameter string from key/value pairs. They then
 * call a single-shot private request method up to five times, pausing after each null result. A
 * single attempt yields a body only when isResponseOk finds status 200; any other status or an I/O
 * error gives null, and that null is what drives the retry. The class keeps no state besides its
 * log tag, so calls do not depend on one another.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.util.Log;

import androidx.core.util.Pair;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * HTTP通信のユーティリティ。
 */

public class ConnectionUtility {

    private final static String TAG = ConnectionUtility.class.getSimpleName();

    private ConnectionUtility() {}

    /**
     * HTTP通信（Post）を行う。
     *
     * @param u SendのURL
     * @param list 送信するパラメータ
     * @param contentType Content-Typeヘッダに指定する値
     * @param encoding エンコードするかどうか
     * @param redirect リダイレクトの許可
     */
    public static String startHttpPost(String u, List<Pair<String, String>> list, String contentType, boolean encoding, boolean redirect) {

        // パラメーターを作成
        String parameters = createPostParameter(list, encoding);
        String result = null;

        // Up to five attempts are made. If the first two return null and the third returns a body,
        // the loop stops after about 4000 ms of waiting and returns that body. If all five fail,
        // the last null is returned.
        for (int i=0; i<5; i++) {

            result = startHttpPost(u, parameters, contentType, redirect);

            if (result != null) {
                break;
            }

            // This wait is reached only after a null result, so a successful attempt returns
            // without waiting.
            sleep(2000);

        }

        return result;

    }

    /**
     * HTTP通信（Post）を行う。
     *
     * @param u SendのURL
     * @param parameters 送信するパラメータ
     * @param contentType Content-Typeヘッダに指定する値
     * @param redirect リダイレクトの許可
     * @return 通信結果（HTTPステータスコードが200以外はnull）
     */
    private static String startHttpPost(String u, String parameters, String contentType, boolean redirect) {

        DebugLogger.i(TAG + "#startHttpPost", "sendUrl = ", u);

        String result = null;
        HttpURLConnection urlConn = null;

        try {

            // 通信設定
            URL url = new URL(u);
            urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setDoInput(true);
            // Output must be enabled before getOutputStream is called, or the body cannot be
            // written.
            urlConn.setDoOutput(true);
            urlConn.setRequestMethod("POST");

            if (contentType != null) {
                // Content-Typeヘッダ指定
                urlConn.setRequestProperty("Content-Type", contentType);
            }

            // リダイレクトを自動的に従うかどうか
            urlConn.setInstanceFollowRedirects(redirect);

            // タイムアウトの指定
            urlConn.setConnectTimeout(5000);
            urlConn.setReadTimeout(5000);

            // POSTする内容をセット
            OutputStreamWriter writer = new OutputStreamWriter(urlConn.getOutputStream());
            // A null or empty parameter string leaves the body empty, but the writer is still
            // closed before the response is read.
            if (!StringUtility.isNullOrEmpty(parameters)) {
                // The text is encoded with the platform default charset, because the writer is
                // built without one.
                writer.write(parameters);
            }

            // 送信
            writer.close();

            // The body must be fully written before this point, because reading the status sends
            // the request and waits for the reply.
            if (isResponseOk(urlConn)) {
                result = IOUtility.convertInputStreamToString(urlConn.getInputStream());
            }

            return result;

        } catch (MalformedURLException e) {
            // An exception skips the read, so result stays null and the retry loop tries again.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // The finally block runs on success and failure alike, including after the return
            // above, so the connection is always disconnected.
            if (urlConn != null) {
                urlConn.disconnect();
            }

        }

        return result;

    }

    /**
     * HTTP通信（Get）を行う。
     *
     * @param u SendのURL
     * @param list 送信するパラメータ
     * @return 通信結果（HTTPステータスコードが200以外はnull）
     */
    public static String startHttpGet(String u, List<Pair<String, String>> list) {

        // Values are sent as given, without URL encoding.
        return startHttpGet(u, list, false);

    }

    /**
     * HTTP通信（Get）を行う。
     *
     * @param u SendのURL
     * @param list 送信するパラメータ
     * @param encoding エンコードするかどうか
     * @return 通信結果（HTTPステータスコードが200以外はnull）
     */
    public static String startHttpGet(String u, List<Pair<String, String>> list, boolean encoding) {

        // The URL is built once and reused for every retry.
        String sendUrl = createGetUrl(u, list, encoding);
        String result = null;

        for (int i=0; i<5; i++) {

            result = startHttpGet(sendUrl);

            if (result != null) {
                break;
            }

            sleep(2000);

        }

        return result;

    }

    /**
     * HTTP通信（Post）のパラメータを作成する。
     *
     * @param list パラメータ（<ins>Pair</ins>のリスト）
     * @param encoding エンコードするかどうか
     * @return パラメータ（キー=バリュー&キー=バリュー・・・）
     */
    private static String createPostParameter(List<Pair<String, String>> list, boolean encoding) {

        String tag = TAG + "#createGetUrl";

        StringBuilder builder = new StringBuilder();

        // A null or empty list gives an empty string.
        if (list != null && 1 <= list.size()) {

            for (int i=0, size=list.size(); i<size; i++) {

                Pair<String, String> pair = list.get(i);

                // A pair whose value is null is dropped entirely, key included.
                if (pair.second != null) {

                    String value = null;

                    // With encoding on, a value such as "a b&c" becomes "a+b%26c". If encoding
                    // throws, value stays null and the pair is dropped.
                    if (encoding) {

                        try {

                            value = URLEncoder.encode(pair.second, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Log.w(tag, "パラメータのエンコードに失敗しました。param = " + pair.toString());
                        }

                    } else {
                        value = pair.second;
                    }

                    if (value != null) {
                        builder.append(pair.first); // キーはURLエンコードしない
                        builder.append("=");
                        builder.append(value);

                        // The separator is chosen by position in the whole list, so every pair
                        // except the list's last one is followed by "&".
                        if (i != list.size() - 1) {
                            builder.append("&");
                        }
                    }

                }

            }

        }

        DebugLogger.d(tag, "url = " + builder.toString());

        return builder.toString();

    }

    /**
     * HTTP通信（Get）のURLを作成する。
     *
     * @param u SendのURL
     * @param list パラメータ（<ins>Pair</ins>のリスト）
     * @param encoding エンコードするかどうか
     * @return 完成形URL
     */
    private static String createGetUrl(String u, List<Pair<String, String>> list, boolean encoding) {

        String tag = TAG + "#createGetUrl";

        String url = u;

        // With a null or empty list, the URL is returned unchanged and no "?" is added.
        if (list != null && 1 <= list.size()) {

            StringBuilder builder = new StringBuilder(url);

            builder.append("?");

            for (int i=0, size=list.size(); i<size; i++) {

                Pair<String, String> pair = list.get(i);

                if (pair.second != null) {

                    String value = null;

                    if (encoding) {

                        try {

                            value = URLEncoder.encode(pair.second, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Log.w(tag, "パラメータのエンコードに失敗しました。param = " + pair.toString());
                        }

                    } else {
                        value = pair.second;
                    }

                    // With u "/api", the pairs (id, "7") and (q, "a b"), and encoding on, the
                    // result is "/api?id=7&q=a+b".
                    if (value != null) {
                        builder.append(pair.first); // キーはURLエンコードしない
                        builder.append("=");
                        builder.append(value);

                        if (i != list.size() - 1) {
                            builder.append("&");
                        }
                    }

                }

            }

            url = builder.toString();

        }

        DebugLogger.d(tag, "url = " + url);

        return url;

    }


    /**
     * Makes one GET attempt, so the URL must already contain its query string. Any exception,
     * including a malformed URL, is caught and gives null.
     */
    private static String startHttpGet(String u) {

        HttpURLConnection urlConn = null;
        String result = null;
        String tag = TAG + "#startHttpGet";

        try {

            DebugLogger.i(tag, "sendUrl = ", u);

            // 通信設定
            URL url = new URL(u);
            urlConn = (HttpURLConnection) url.openConnection();

            // リクエストメソッド
            urlConn.setRequestMethod("GET");

            // タイムアウト(ミリ秒)
            int timeoutMills = 5000;
            // If no data arrives for 5000 ms while reading, an exception is thrown and the attempt
            // returns null.
            urlConn.setReadTimeout(timeoutMills);

            // 接続開始
            urlConn.connect();

            if (isResponseOk(urlConn)) {

                result = IOUtility.convertInputStreamToString(urlConn.getInputStream());

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (urlConn != null) {
                urlConn.disconnect();
            }

        }

        return result;

    }

    /**
     * レスポンスが正常かどうかを<ins>HttpURLConnection</ins>のレスポンスコードで判断する。
     *
     * @param connection コネクション
     * @return レスポンスコードが<ins>200</ins>なら<ins>true</ins>。それ以外は<ins>false</ins>
     * @throws IOException 通信エラー
     */
    private static boolean isResponseOk(HttpURLConnection connection) throws IOException {

        boolean result = false;
        String tag = TAG + "#isResponseOk";

        // ステータスの確認
        int statusCode = connection.getResponseCode();

        // By this point getResponseCode has sent the request, or thrown IOException to the
        // caller's catch, so the status and headers logged here describe the actual reply, non-200
        // replies included.
        DebugLogger.i(tag, "url = ", connection.getURL());
        DebugLogger.i(tag, "statusCode = " + String.valueOf(statusCode));

        // ヘッダーを取得
        Map<String, List<String>> headerFields = connection.getHeaderFields();

        if (headerFields != null) {

            // ヘッダーを出力
            DebugLogger.i(tag, "レスポンスヘッダーを出力");
            DebugLogger.i(tag, headerFields.toString());

        }

        // Only exactly 200 counts as success. A 201, a 204 or a 3xx that is not followed all make
        // the attempt return null and trigger a retry.
        if (HttpURLConnection.HTTP_OK == statusCode) {

            // コネクション成功
            result = true;

        } else {

            Log.w(tag, "response error");
            Log.w(tag, "error code = " + String.valueOf(statusCode));

            result = false;

        }

        return result;

    }

    /**
     * An interrupt cuts the wait short and the thread's interrupt status is set again, so the
     * caller can see it; the retry loop carries on.
     */
    private static final void sleep(long mills) {

        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

    }

}
