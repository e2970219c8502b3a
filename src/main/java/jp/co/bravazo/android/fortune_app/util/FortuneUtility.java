/*
 * Builds requests to the fortune server and parses its JSON replies, and stores purchase receipts
 * as local files. Each network method builds a list of key/value pairs and forms an https URL from
 * the server_host string resource, "/fortune/" and an endpoint name. It sends the request through
 * ConnectionUtility and turns a null reply, unparsable JSON or a non-ok status into a server
 * exception. savePurchaseReceipt names each receipt file from its fortune result id, so
 * loadPurchaseReceipts and deletePurchaseReceipt can find the file again by that name.
 * restoreFortuneResult reads purchased history rows from the local database, rebuilds each
 * reading's profiles and time as JSON, and posts them all in one request.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.json.menu.Menu;
import jp.co.bravazo.android.fortune_app.restore.db.FortuneMenu;
import jp.co.bravazo.android.fortune_app.restore.db.FortuneMenuDao;
import jp.co.bravazo.android.fortune_app.restore.db.History;
import jp.co.bravazo.android.fortune_app.restore.db.HistoryDao;
import jp.co.bravazo.android.fortune_app.restore.db.HistoryProfile;
import jp.co.bravazo.android.fortune_app.restore.db.HistoryProfileDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file FortuneUtility.java
 * @brief 占い結果を取得するための静的メソッドをもつユーティリティ
 */
public class FortuneUtility {
    /**
     * Used as the prefix of per-method log tags, such as "FortuneUtility#savePurchaseReceipt".
     */
    private static final String TAG = FortuneUtility.class.getSimpleName();

    /**
     * デイリー占いのURL
     */
    private static final String URL_DAILY_DIVINE = "daily_divine.html";
    /**
     * マンスリー占いのURL
     */
    private static final String URL_MONTHLY_DIVINE = "monthly_divine.html";
    /**
     * スタンダード占いのURL
     */
    private static final String URL_DIVINE = "divine.html";
    /**
     * レシート登録のURL
     */
    private static final String URL_REGISTER_RECEIPT = "register_receipt.html";
    /**
     * 占い履歴取得のURL
     */
    private static final String URL_HISTORIES = "get_histories.html";
    /**
     * 鑑定結果復元のURL
     */
    private static final String URL_RESTORE_FORTUNE_RESULT = "restore_fortune_result.html";
    /**
     * レシート登録への共通リクエストパラメータキー：user_id
     */
    private static final String PARAMS_KEY_USER_ID = "user_id";
    /**
     * レシート登録への共通リクエストパラメータキー：user_token
     */
    private static final String PARAMS_KEY_USER_TOKEN = "user_token";
    /**
     * レシート登録へのリクエストパラメータキー：receipt
     */
    private static final String PARAMS_KEY_RECEIPT = "receipt";
    /**
     * レシート登録へのリクエストパラメータキー：result_id
     */
    private static final String PARAMS_KEY_RESULT_ID = "result_id";
    /**
     * レシート登録へのリクエストパラメータキー：is_deep_link
     */
    private static final String PARAMS_KEY_IS_DEEP_LINK = "is_deep_link";
        /*
     * 占いへのリクエストパラメータキー
     */
    /**
     * 占いへのリクエストパラメータキー：menu_id
     */
    private static final String PARAMS_KEY_MENU_ID = "menu_id";
    /**
     * 占いへのリクエストパラメータキー：i_profile_key
     */
    private static final String PARAMS_KEY_I_PROFILE = "i_profile_key";
    /**
     * 占いへのリクエストパラメータキー：y_profile_key
     */
    private static final String PARAMS_KEY_Y_PROFILE = "y_profile_key";
    /**
     * 占い履歴取得へのリクエストパラメータキー：skip
     */
    private static final String PARAMS_KEY_SKIP = "skip";
    /**
     * 鑑定結果復元へのリクエストパラメータキー：fortune_result_json
     */
    private static final String PARAMS_KEY_FORTUNE_RESULT_JSON = "fortune_result_json";

    /**
     * レシートローカル保存ファイル名のprefix
     */
    private static final String RECEIPT_FILE_NAME_PREFIX = "receipt_";
    /**
     * レシートローカル保存ファイル名のsuffix
     */
    private static final String RECEIPT_FILE_NAME_SUFFIX = ".txt";
    /**
     * 占い結果のローカル保存ファイル名
     */
    private static final String FORTUNE_SAVED_FILE_NAME = "fortune.json";
    /**
     * 占い履歴のローカル保存ファイル名
     */
    private static final String HISTORY_SAVED_FILE_NAME = "history.json";

    /**
     * The private constructor means no instance can be created from outside the class, so callers
     * reach the helpers through their static methods.
     */
    private FortuneUtility() {
    }

    /**
     * デイリー占いを行う。
     *
     * @param context
     * @param userBean
     * @param menuBean
     * @param iProfile
     * @param yProfile
     * @return 占い結果のJSON
     * @throws BravazoServerException
     */
    public static String dailyDivine(final Context context, final UserJsonBean userBean,
                                     Menu menuBean, final ProfileJsonBean iProfile,
                                     final ProfileJsonBean yProfile) throws BravazoServerException {
        // Hands off to the six-argument divine with the daily endpoint, so the three kinds of
        // reading share the same parameters, parsing and errors and differ only in URL.
        return divine(context, userBean, menuBean, iProfile, yProfile, URL_DAILY_DIVINE);
    }

    /**
     * マンスリー占いを行う。
     *
     * @param context
     * @param userBean
     * @param menuBean
     * @param iProfile
     * @param yProfile
     * @return 占い結果のJSON
     * @throws BravazoServerException
     */
    public static String monthlyDivine(final Context context, final UserJsonBean userBean,
                                       Menu menuBean, final ProfileJsonBean iProfile,
                                       final ProfileJsonBean yProfile) throws BravazoServerException {
        // Same path as the daily reading, but sent to the monthly endpoint.
        return divine(context, userBean, menuBean, iProfile, yProfile, URL_MONTHLY_DIVINE);
    }

    /**
     * スタンダード占いを行う。
     *
     * @param context
     * @param userBean
     * @param menuBean
     * @param iProfile
     * @param yProfile
     * @return 占い結果のJSON
     * @throws BravazoServerException
     */
    public static String divine(final Context context, final UserJsonBean userBean,
                                final Menu menuBean, final ProfileJsonBean iProfile,
                                final ProfileJsonBean yProfile) throws BravazoServerException {
        // Same path again, sent to the standard endpoint.
        return divine(context, userBean, menuBean, iProfile, yProfile, URL_DIVINE);
    }

    /**
     * 占い
     *
     * @param context
     * @param userBean
     * @param menuBean
     * @param iProfile
     * @param yProfile
     * @param url
     * @return 占い結果のJSON
     * @throws BravazoServerException
     */
    public static String divine(final Context context, final UserJsonBean userBean,
                                final Menu menuBean, final ProfileJsonBean iProfile,
                                final ProfileJsonBean yProfile,
                                final String url) throws BravazoServerException {
        // パラメータの作成
        List<Pair<String, String>> params = new ArrayList<>();
        // The user id and token pair opens the parameter list of every network method in this
        // class.
        params.add(new Pair<>(PARAMS_KEY_USER_ID, userBean.getId()));
        params.add(new Pair<>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));
        params.add(new Pair<>(PARAMS_KEY_MENU_ID, menuBean.getCode()));
        // The self profile is required here: it is dereferenced without a check, so a null
        // iProfile throws before any request is sent.
        params.add(new Pair<>(PARAMS_KEY_I_PROFILE, iProfile.getProfileKey()));
        // The partner profile is optional. When it is null, the y_profile_key parameter is left
        // out entirely and no empty value is sent.
        if (yProfile != null) {
            params.add(new Pair<>(PARAMS_KEY_Y_PROFILE, yProfile.getProfileKey()));
        }

        // 占い結果の取得
        StringBuilder urlSb = new StringBuilder();
        urlSb.append("https://").append(context.getString(R.string.server_host))
                .append("/fortune/").append(url);
        // A null return is treated below as a failure to communicate, which is separate from a
        // reply the server rejected.
        String response = ConnectionUtility.startHttpGet(urlSb.toString(), params, true);

        // パース
        if (response != null) {
            try {
                // Parsing happens inside the try, so a body that is not JSON goes to the catch and
                // is reported with the raw text.
                JSONObject responseJson = new JSONObject(response);

                // responseの結果がnot okの場合
                if (!JsonUtility.isJsonStatusOk(responseJson)) {
                    // This exception is thrown inside the try, but it is not a JSONException, so
                    // it leaves the method unchanged instead of being rewrapped by the catch.
                    StringBuilder sb = new StringBuilder()
                            .append("鑑定結果の取得に失敗しました");
                    throw new BravazoServerException(sb.toString());
                }

                // Only the "contents" object is returned, serialized back to a string. If contents
                // is missing or is not an object, a JSONException is raised and handled by the
                // catch.
                return responseJson.getJSONObject("contents").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // The raw response is added to the message so a malformed reply can be inspected
                // from the exception alone.
                StringBuilder sb = new StringBuilder()
                        .append("鑑定結果JSONの生成に失敗しました\n")
                        .append(" response = ").append(response);
                throw new BravazoServerException(sb.toString(), e);
            }
        } else {
            // Reached when the connection helper returned null.
            throw new BravazoServerException("通信に失敗しました。");
        }
    }

    /**
     * レシートの登録
     *
     * @param context
     * @param receiptBean
     * @return 登録に成功した場合true(失敗時はPockeServerExceptionを投げる)
     * @throws BravazoServerException
     */
    public static boolean registerReceipt(Context context, PurchaseReceiptBean receiptBean)
            throws BravazoServerException {
        // レシート配下のパラメータ作成
        List<Pair<String, String>> receiptList = new ArrayList<>(2);
        // The signature and the original purchase JSON are nested into one JSON object, which is
        // sent as a single string under the "receipt" key.
        receiptList.add(new Pair<>("signature", receiptBean.getSignature()));
        receiptList.add(new Pair<>("receipt", receiptBean.getOriginalJson()));

        JSONObject receiptObj = JsonUtility.createJSONObject(receiptList);

        // サーバーへのPOSTデータを作成
        List<Pair<String, String>> params = new ArrayList<>();
        // The credentials come from the receipt bean rather than from a user bean, because
        // loadPurchaseReceipts fills them in from the current user when it reads the saved files
        // back.
        params.add(new Pair<>(PARAMS_KEY_USER_ID, receiptBean.getUserId()));
        params.add(new Pair<>(PARAMS_KEY_USER_TOKEN, receiptBean.getUserToken()));
        params.add(new Pair<>(PARAMS_KEY_RECEIPT, receiptObj.toString()));
        params.add(new Pair<>(PARAMS_KEY_RESULT_ID, receiptBean.getFortuneResultId()));
        // The flag is sent as the text "true" or "false".
        params.add(new Pair<>(PARAMS_KEY_IS_DEEP_LINK, Boolean.toString(receiptBean.isDeepLink())));

        // ディープリンクの追加パラメータがあればPOSTデータに追加
        String additionalParams = receiptBean.getDeepLinkAdditionalParams();
        // The additional parameters are kept as a JSON string, and each of its top-level keys
        // becomes a separate request parameter. For example, {"a":"1","b":"2"} adds a=1 and b=2
        // after the five fixed pairs. A key equal to a fixed one, such as user_id, is added as a
        // second pair and does not replace the first.
        if (!StringUtility.isNullOrEmpty(additionalParams)) {

            // A null result from the helper means there is nothing to add, so the request goes
            // ahead with only the fixed pairs.
            JSONObject additionalParamsJson = JsonUtility.createJSONObject(additionalParams);
            if (additionalParamsJson != null) {
                Iterator iterator = additionalParamsJson.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Values are read through getString with "" as the default, so a key whose
                    // value cannot be read is still sent, with an empty value.
                    params.add(new Pair<>(key, JsonUtility.getString(additionalParamsJson, key, "")));
                }
            }
        }

        // レシートの登録
        StringBuilder urlSb = new StringBuilder();
        urlSb.append("https://").append(context.getString(R.string.server_host))
                .append("/fortune/").append(URL_REGISTER_RECEIPT);
        // Receipt registration is sent as a POST, while readings and history use GET.
        String response = ConnectionUtility.startHttpPost(urlSb.toString(), params, null, true, true);

        // パース
        if (response != null) {
            JSONObject responseJson;
            try {
                // Parsing is kept in its own try, so a body that is not JSON and a rejected status
                // produce different messages.
                responseJson = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                StringBuilder sb = new StringBuilder()
                        .append("レシート登録結果JSONの生成に失敗しました\n")
                        .append(" response = ").append(response);
                throw new BravazoServerException(sb.toString(), e);
            }

            // responseの結果がnot okの場合
            if (!JsonUtility.isJsonStatusOk(responseJson)) {
                // The server answered, but its status is not ok, so registration counts as failed.
                // The caller never sees false, because every failure throws.
                StringBuilder sb = new StringBuilder()
                        .append("レシート登録に失敗しました");
                throw new BravazoServerException(sb.toString());
            }
            // レシート登録に成功
            return true;
        } else {
            // Reached when the connection helper returned null.
            throw new BravazoServerException("通信に失敗しました。");
        }
    }

    /**
     * 端末にローカルに保存されたレシートを削除
     *
     * @param context
     * @param receiptBean
     * @return 削除結果
     */
    public static boolean deletePurchaseReceipt(Context context, PurchaseReceiptBean receiptBean) {
        // Builds the per-method log tag.
        final String TAG_METHOD = TAG + "#deletePurchaseReceipt";
        // Uses the same naming as savePurchaseReceipt. For example, result id "123" gives
        // "receipt_123.txt".
        String fileName = StringUtility.append(RECEIPT_FILE_NAME_PREFIX, receiptBean.getFortuneResultId(), RECEIPT_FILE_NAME_SUFFIX);

        // Context.deleteFile returns false when the file does not exist or could not be removed.
        // Either case is only logged and passed back to the caller.
        boolean result = context.deleteFile(fileName);
        if (result) {
            DebugLogger.i(TAG_METHOD, fileName, "を削除しました");
        } else {
            DebugLogger.w(TAG_METHOD, fileName, "を削除できませんでした");
        }

        return result;
    }

    /**
     * 端末にローカルにレシートを保存
     *
     * @param context
     * @param receiptBean
     * @return ローカル保存処理結果
     */
    public static boolean savePurchaseReceipt(Context context, PurchaseReceiptBean receiptBean) {
        final String TAG_METHOD = TAG + "#savePurchaseReceipt";
        // Stays false unless the write below completes.
        boolean result = false;

        String fileName = StringUtility.append(RECEIPT_FILE_NAME_PREFIX, receiptBean.getFortuneResultId(), RECEIPT_FILE_NAME_SUFFIX);
        String fileData = null;

        List<Pair<String, String>> fileDatas = new ArrayList<>();
        // Four entries are stored. User id and token are left out, because they are supplied from
        // the current user when the file is loaded.
        fileDatas.add(new Pair<>("signature", receiptBean.getSignature()));
        fileDatas.add(new Pair<>("receipt", receiptBean.getOriginalJson()));
        fileDatas.add(new Pair<>("is_deep_link", Boolean.toString(receiptBean.isDeepLink())));
        // The additional parameters may be null. loadPurchaseReceipts reads this key back with a
        // null default.
        fileDatas.add(new Pair<>("deep_link_additional_params", receiptBean.getDeepLinkAdditionalParams()));

        JSONObject fileDataJson = JsonUtility.createJSONObject(fileDatas);

        // The JSON result of the helper is used without a null check.
        fileData = fileDataJson.toString();
        DebugLogger.i(TAG_METHOD, "レシートデータ = ", fileData);

        try {
            // Writes the JSON text to the app's local file under fileName. A failure arrives as
            // the server exception type, is logged, and leaves result false.
            Utility.writeLocalData(fileData, context, fileName);
            DebugLogger.i(TAG_METHOD, "レシートを保存しました");
            result = true;
        } catch (BravazoServerException e) {
            e.printStackTrace();
            Log.e(TAG_METHOD, "レシートの保存に失敗しました。");
        }
        return result;
    }

    /**
     * 端末にローカルに保存されたレシートリストを取得する
     *
     * @param context
     * @param userBean
     * @return レシートリスト
     */
    public static List<PurchaseReceiptBean> loadPurchaseReceipts(Context context,
                                                                 UserJsonBean userBean) {
        final String TAG_METHOD = TAG + "#loadPurchaseReceipts";
        DebugLogger.d(TAG_METHOD, "start loadPurchaseReceipts");

        List<PurchaseReceiptBean> receiptList = new ArrayList<>();

        // Lists the names of the app's private files. Receipts are recognised from these names
        // alone.
        String fileList[] = context.fileList();
        List<String> callbackReceiptName = new ArrayList<>();
        for (int i = 0; i < fileList.length; i++) {
            DebugLogger.d(TAG_METHOD, "check fileList : ", fileList[i]);
            DebugLogger.d(TAG_METHOD, "check contains : ", fileList[i].contains(RECEIPT_FILE_NAME_PREFIX));
            // This is a substring match, so any file whose name contains "receipt_" anywhere, not
            // only at the start, is picked up as a receipt.
            if (fileList[i].contains(RECEIPT_FILE_NAME_PREFIX)) {
                DebugLogger.d(TAG_METHOD, "contains");
                callbackReceiptName.add(fileList[i]);
            }
        }
        // Each candidate file is handled on its own, so a bad or unreadable file is skipped and
        // the remaining files still load.
        for (int i = 0, size = callbackReceiptName.size(); i < size; i++) {

            PurchaseReceiptBean callReceiptData = new PurchaseReceiptBean();
            InputStream in = null;

            try {
                String receiptName = callbackReceiptName.get(i);
                // Rebuilds the fortune result id by removing the prefix and the suffix. For
                // example, "receipt_123.txt" gives "123". String.replace removes every occurrence,
                // including any inside the id.
                callReceiptData.setFortuneResultId(receiptName
                        .replace(RECEIPT_FILE_NAME_PREFIX, "")
                        .replace(RECEIPT_FILE_NAME_SUFFIX, ""));

                in = context.openFileInput(receiptName);
                // Reads the whole file as text before parsing it.
                String receipt = IOUtility.convertInputStreamToString(in);

                JSONObject receiptJson = JsonUtility.createJSONObject(receipt);
                // A file that is not JSON is skipped. The continue still runs the finally block,
                // so the stream is closed.
                if (receiptJson == null) {
                    Log.w(TAG_METHOD, "receiptの生成に失敗しました");
                    DebugLogger.w(TAG_METHOD, "receipt = ", receipt);
                    continue;
                }
                // isNull is true both when the key is missing and when it holds JSON null, and
                // either case skips the file.
                if (receiptJson.isNull("receipt")) {
                    Log.w(TAG_METHOD, "receiptの解析に失敗しました");
                    DebugLogger.w(TAG_METHOD, "receipt要素が見つかりませんでした。");
                    DebugLogger.w(TAG_METHOD, "receipt = ", receipt);
                    continue;
                }
                // A signature is required as well, because registerReceipt sends it next to the
                // receipt.
                if (receiptJson.isNull("signature")) {
                    Log.w(TAG_METHOD, "receiptの解析に失敗しました");
                    DebugLogger.w(TAG_METHOD, "signature要素が見つかりませんでした。");
                    DebugLogger.w(TAG_METHOD, "receipt = ", receipt);
                    continue;
                }

                callReceiptData.setOriginalJson(JsonUtility.getString(receiptJson, "receipt", ""));
                callReceiptData.setSignature(JsonUtility.getString(receiptJson, "signature", ""));
                // savePurchaseReceipt stores the flag as the text "true" or "false". Any other
                // value, including a missing key, is read as false.
                String is_deep_link = JsonUtility.getString(receiptJson, "is_deep_link", "");
                if (is_deep_link.equals("true")) {
                    callReceiptData.setDeepLink(true);
                } else {
                    callReceiptData.setDeepLink(false);
                }
                // The default here is null, not "". A missing value therefore stays null, and
                // registerReceipt's null-or-empty check treats it as having no additional
                // parameters.
                callReceiptData.setDeepLinkAdditionalParams(JsonUtility.getString(receiptJson,
                        "deep_link_additional_params", null));
                // Credentials come from the user passed in, not from the file, and they are set on
                // each loaded receipt.
                callReceiptData.setUserId(userBean.getId());
                callReceiptData.setUserToken(userBean.getToken());

                // Only files that passed every check are added, so the list may be shorter than
                // the number of matching file names.
                receiptList.add(callReceiptData);
            } catch (FileNotFoundException e) {
                // Also catches a file that disappeared after fileList was read. The receipt is
                // left out and the loop moves on.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success, on continue and on exceptions, so each stream that was opened
                // gets closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        DebugLogger.d(TAG_METHOD, "end loadPurchaseReceipts");
        return receiptList;
    }

    /**
     * 占い履歴を取得
     *
     * @param context
     * @param userBean
     * @return 占い履歴のJSON
     * @throws BravazoServerException
     */
    public static JSONArray getHistory(Context context, UserJsonBean userBean)
            throws BravazoServerException {
        // skip is fixed at 0, so every call asks for the history from its first entry.
        int skip = 0;

        List<Pair<String, String>> params = new ArrayList<>(3);
        params.add(new Pair<>(PARAMS_KEY_USER_ID, userBean.getId()));
        params.add(new Pair<>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));
        // Numbers are sent as text, because parameters are string pairs.
        params.add(new Pair<>(PARAMS_KEY_SKIP, Integer.toString(skip)));

        StringBuilder urlSb = new StringBuilder();
        urlSb.append("https://").append(context.getString(R.string.server_host))
                .append("/fortune/").append(URL_HISTORIES);
        String response = ConnectionUtility.startHttpGet(urlSb.toString(), params, true);

        if (response != null) {
            // 占い履歴の取得
            try {
                JSONObject responseJson = new JSONObject(response);

                // responseの結果がnot okの場合
                if (!JsonUtility.isJsonStatusOk(responseJson)) {
                    StringBuilder sb = new StringBuilder()
                            .append("鑑定履歴の取得に失敗しました");
                    throw new BravazoServerException(sb.toString());
                }
                // The "contents" array is returned as it is. If contents is missing or is not an
                // array, the catch reports it as a JSON failure.
                return responseJson.getJSONArray("contents");
            } catch (JSONException e) {
                e.printStackTrace();
                StringBuilder sb = new StringBuilder()
                        .append("history.jsonの生成に失敗しました\n")
                        .append(" response = ").append(response);
                throw new BravazoServerException(sb.toString(), e);
            }
        }
        // Reached only when the response is null, because every other path has already returned or
        // thrown.
        throw new BravazoServerException("通信に失敗しました。");
    }

    /**
     * 鑑定結果を復元
     *
     * @param context
     * @param userBean
     * @return 復元できたらtrue(できなかったらPockeServerExceptionを投げる)
     * @throws BravazoServerException
     */
    public static boolean restoreFortuneResult(Context context, UserJsonBean userBean)
            throws BravazoServerException {
        final String TAG_METHOD = TAG + "#restoreFortuneResult";

        // These three data access objects read the local history tables that the restore is
        // rebuilt from.
        HistoryDao historyDao = new HistoryDao(context);
        HistoryProfileDao historyProfileDao = new HistoryProfileDao(context);
        FortuneMenuDao fortuneMenuDao = new FortuneMenuDao(context);

        //購入ハッシュ一覧を取得する
        ArrayList<String> purchasedToken = (ArrayList<String>) historyDao.paramHashListPurchased();
        // When nothing has been purchased, the method returns true without sending a request and
        // without setting the is_history_restore flag.
        if (purchasedToken.size() == 0) {
            Log.w(TAG_METHOD, "[復元する鑑定履歴がありません。]");
            return true;
        }

        JSONArray fortuneResults = new JSONArray();

        // Each purchase hash can map to several history rows, and every row that qualifies becomes
        // one entry in fortuneResults.
        for (String token : purchasedToken) {
            //購入鑑定履歴を取得
            ArrayList<History> historiesPurchased = (ArrayList<History>) historyDao.listByParamHashPurchased(token);

            //histories_profilesの鑑定データとそのメニューを取得する
            for (int i = 0; i < historiesPurchased.size(); i++) {
                // 種別2のメニューと無料メニューは復元の対象外
                FortuneMenu historyMenu = fortuneMenuDao.load(historiesPurchased.get(i).getMenuId());
                // The loaded menu is dereferenced directly. Rows whose menu has kind 2 or price 0
                // are left out of the restore.
                if (historyMenu.getKind() == 2 || historyMenu.getPrice() == 0) continue;

                JSONObject resultJson = new JSONObject();

                JsonUtility.putValue(resultJson, "menu_id", historyMenu.getMenuId());

                // 鑑定日時
                JSONObject transitJson = new JSONObject();
                // The stored insert time is split into three fields. For example, a time part of
                // 09:05:07 gives htime "0905" and hsec "07", and hdate takes the yyyyMMdd form.
                JsonUtility.putValue(transitJson, "hdate", getInsertDate(historiesPurchased.get(i).getInsertDate(), "date"));
                JsonUtility.putValue(transitJson, "htime", getInsertDate(historiesPurchased.get(i).getInsertDate(), "time"));
                JsonUtility.putValue(transitJson, "hsec", getInsertDate(historiesPurchased.get(i).getInsertDate(), "sec"));

                //鑑定時のプロファイルデータ(0:自分 それ以外:相手)
                ArrayList<HistoryProfile> historyProfiles = (ArrayList<HistoryProfile>) historyProfileDao.listByHistoryId(historiesPurchased.get(i).getId());
                HistoryProfile iProfileData = null;
                HistoryProfile yProfileData = null;
                for (int profile = 0; profile < historyProfiles.size(); profile++) {
                    if (historyProfiles.get(profile).getFlgSelf() == 0) {
                        iProfileData = historyProfiles.get(profile);
                    } else {
                        yProfileData = historyProfiles.get(profile);
                    }
                }
                // A row without a self profile cannot be rebuilt and is dropped.
                if (iProfileData == null) continue;

                //占い用パラメータにセットするためのJSONオブジェクトを作成
                JSONObject profileI = new JSONObject();
                JSONObject profileY;

                JsonUtility.putValue(profileI, "name", iProfileData.getNickname());
                // Sex 0 maps to "male" and 1 maps to "female". Any other value makes the continue
                // drop this whole history row, not just the profile.
                if (iProfileData.getSex() == 0) {
                    JsonUtility.putValue(profileI, "sex", "male");
                } else if (iProfileData.getSex() == 1) {
                    JsonUtility.putValue(profileI, "sex", "female");
                } else {
                    continue;
                }
                JsonUtility.putValue(profileI, "birthday", iProfileData.getBirthDate());
                JsonUtility.putValue(profileI, "birth_place", iProfileData.getBirthPlace());
                JsonUtility.putValue(profileI, "birth_time", iProfileData.getBirthTime());
                // The trouble value is taken from the current user's self profile, not from the
                // stored history profile.
                JsonUtility.putValue(profileI, "trouble", Integer.toString(userBean.getSelfProfile().getProfileTrouble()));

                // The partner block mirrors the self block, without a trouble field.
                if (yProfileData != null) {
                    profileY = new JSONObject();

                    JsonUtility.putValue(profileY, "name", yProfileData.getNickname());
                    if (yProfileData.getSex() == 0) {
                        JsonUtility.putValue(profileY, "sex", "male");
                    } else if (yProfileData.getSex() == 1) {
                        JsonUtility.putValue(profileY, "sex", "female");
                    } else {
                        // As with the self profile, an unknown sex drops the whole history row.
                        continue;
                    }
                    JsonUtility.putValue(profileY, "birthday", yProfileData.getBirthDate());
                    JsonUtility.putValue(profileY, "birth_place", yProfileData.getBirthPlace());
                    JsonUtility.putValue(profileY, "birth_time", yProfileData.getBirthTime());
                } else {
                    profileY = null;
                }

                //占い用パラメータ：i_profile:自分情報 y_profile:相手
                Log.d(TAG_METHOD, "profileI[" + profileI.toString() + "]");
                // Each entry holds menu_id, i_profile, transit and, only when a partner exists,
                // y_profile.
                JsonUtility.putJsonObjValue(resultJson, "i_profile", profileI);
                if (profileY != null) {
                    JsonUtility.putJsonObjValue(resultJson, "y_profile", profileY);
                }
                JsonUtility.putJsonObjValue(resultJson, "transit", transitJson);

                Log.d(TAG_METHOD, "paramsObj[" + resultJson.toString() + "]");
                fortuneResults.put(resultJson);
            }
        }

        // From here on, the credentials are read from shared preferences rather than from the user
        // bean passed in.
        SharedPreferences sharedPreferences = PreferencesManager.getSharedPreferences();

        // The credentials are checked only after every history row has been processed, and a
        // missing id or token stops the method before any request is sent.
        if (!sharedPreferences.contains("user_id") || !sharedPreferences.contains("user_token")) {
            StringBuilder sb = new StringBuilder()
                    .append("ユーザー情報がありません。");
            throw new BravazoServerException(sb.toString());
        }

        JSONObject tmpJson = new JSONObject();
        // All collected entries are wrapped under one key and sent together as a single parameter.
        JsonUtility.putArrayValue(tmpJson, "restore_fortune_results", fortuneResults);

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>(PARAMS_KEY_USER_ID, sharedPreferences.getString("user_id", null)));
        params.add(new Pair<>(PARAMS_KEY_USER_TOKEN, sharedPreferences.getString("user_token", null)));

        // Even an empty array is sent when every history row was filtered out above.
        params.add(new Pair<>(PARAMS_KEY_FORTUNE_RESULT_JSON, tmpJson.toString()));
        StringBuilder urlSb = new StringBuilder();
        urlSb.append("https://").append(context.getString(R.string.server_host))
                .append("/fortune/").append(URL_RESTORE_FORTUNE_RESULT);

        Log.d(TAG_METHOD, "tmpJson[" + tmpJson + "]");
        // 鑑定結果の復元
        String response = ConnectionUtility.startHttpPost(urlSb.toString(), params, null, true, true);

        if (response == null) {
            throw new BravazoServerException("通信に失敗しました。");
        }

        Log.d(TAG_METHOD, "response[" + response + "]");
        // responseのパース
        JSONObject responseJson;
        try {
            // A body that is not JSON is reported with the raw response in the message.
            responseJson = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder()
                    .append("鑑定履歴の復元結果JSONの生成に失敗しました\n")
                    .append(" response = ").append(response);
            throw new BravazoServerException(sb.toString(), e);
        }

        // responseの結果がnot okの場合
        if (!JsonUtility.isJsonStatusOk(responseJson)) {
            // The server replied, but its status is not ok, so the local flag below is left unset.
            StringBuilder sb = new StringBuilder()
                    .append("鑑定履歴の復元に失敗しました");
            throw new BravazoServerException(sb.toString());
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is set only after the server accepts the restore. apply writes it
        // asynchronously, without waiting for the write to finish.
        editor.putBoolean("is_history_restore", true).apply();
        return true;
    }

    /**
     * 登録日時文字列から指定した部分を取り出す
     *
     * @param insertDate 登録日時(yyyy-MM-dd HH:mm:ss)
     * @param target     "date"(yyyyMMdd)、"time"(HHmm)、"sec"(ss)のいずれか
     * @return 指定部分の文字列(該当しない場合は空文字)
     */
    public static String getInsertDate(String insertDate, String target) {
        // Builds the per-method log tag.
        final String TAG_METHOD = TAG + "#getCurrentDate";


        // The calendar starts at the current moment. If parsing fails, the exception is only
        // logged, and the parts returned describe that current moment.
        Calendar calendar = Calendar.getInstance();
        // The pattern must match the stored form yyyy-MM-dd HH:mm:ss. SimpleDateFormat.parse reads
        // from the start of the text and ignores any characters after the match.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);

        try {
            calendar.setTime(sdf.parse(insertDate));
        } catch (ParseException e) {
            Log.e(TAG_METHOD, "error : ", e);
            e.printStackTrace();
        }
        switch (target) {
            case ("date"):
                // Calendar.MONTH counts from zero, so 1 is added. Month and day are zero-padded to
                // two digits, giving eight digits in all for a four-digit year.
                return Integer.toString(calendar.get(Calendar.YEAR))
                        + String.format(Locale.JAPAN, "%02d", calendar.get(Calendar.MONTH) + 1)
                        + String.format(Locale.JAPAN, "%02d", calendar.get(Calendar.DATE));
            case ("time"):
                // Hour and minute are joined without a separator. For example, 09:05 gives "0905".
                return String.format(Locale.JAPAN, "%02d", calendar.get(Calendar.HOUR_OF_DAY))
                        + String.format(Locale.JAPAN, "%02d", calendar.get(Calendar.MINUTE));
            case ("sec"):
                // Seconds are padded to two digits, so 7 gives "07".
                return String.format(Locale.JAPAN, "%02d", calendar.get(Calendar.SECOND));
            default:
                // Any other target gives an empty string rather than an error.
                return "";
        }
    }

    public void comparePartner(HistoryProfile yProfile, UserJsonBean userBean) {
    }

}
