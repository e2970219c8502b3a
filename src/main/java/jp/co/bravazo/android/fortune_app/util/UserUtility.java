package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.MainApplication;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.restore.db.Profile;
import jp.co.bravazo.android.fortune_app.restore.db.ProfileDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報関するのユーリティティ
 * 例外をスローする場合と、戻り値をnullにする場合と判断文を行う
 */
public class UserUtility {

    /** ログ出力に使用するタグ */
    private static final String TAG = UserUtility.class.getSimpleName();

    private static final String URL_UPDATE_DEVICE_TOKEN = "update_device_token.html";
    private static final String URL_CREATE_USER = "register.html";

    private static final String URL_UPDATE_SELF_PROFILE = "update_self_profile.html";
    private static final String URL_UPDATE_PARTNER_PROFILE = "update_partner_profile.html";
    private static final String URL_DELETE_PARTNER_PROFILE = "delete_partner_profile.html";

    private static final String URL_TRACK_ANALYTICS = "track_event.html";
    private static final String URL_GET_BOOK_STATUS = "book_status.html";
    private static final String URL_UPDATE_BOOK_STATUS = "update_book_menu_read_status.html";

    private static final String URL_UPDATE_CLICK_FLAG = "update_click_flag.html";

    private static final String URL_DAILY_DIVINE = "daily_divine.html";

    /**
     * サーバー連携時に使用するフィールド名。
     */
    private static final String PARAMS_KEY_DEVICE_TYPE       = "device_type";
    /**
     * These three keys are public, unlike the rest, so code outside this class can use the same
     * field names.
     */
    public final static String PARAMS_KEY_BIRTH_TIME        = "birth_time";
    public final static String PARAMS_KEY_BIRTH_PLACE       = "birth_place";
    public final static String PARAMS_KEY_TROUBLE           = "trouble";
    private static final String PARAMS_KEY_I_PROFILE         = "i_profile_key";
    private static final String PARAMS_KEY_PROFILE_KEY       = "key";
    private static final String PARAMS_KEY_NOTIFICATION_ARN_NUM = "aws_push_app_arn_select";
    private static final String PARAMS_KEY_IS_NEW            = "is_new";
    /**
     * resistUser sends this as "true" or "false", depending on whether a self profile was found in
     * the local database.
     */
    private static final String PARAMS_KEY_IS_UPDATE_USER    = "is_renewal_to_f3g";
    private static final String PARAMS_KEY_USER_ID           = "user_id";
    private static final String PARAMS_KEY_USER_TOKEN        = "user_token";
    private static final String PARAMS_KEY_DEVICE_TOKEN      = "device_token";
    /**
     * Only resistUser sends this key, with the api_version string resource as its value;
     * PARAMS_KEY_API_VERSION is a separate field, sent by updateDeviceId with a fixed value.
     */
    private static final String PARAMS_KEY_VERSION           = "_v";
    private static final String PARAMS_KEY_API_VERSION       = "api_version";
    private static final String PARAMS_KEY_ENV               = "env";
    private static final String PARAMS_KEY_NAME              = "name";
    private static final String PARAMS_KEY_BIRTHDAY          = "birthday";
    private static final String PARAMS_KEY_SEX               = "sex";
    private static final String PARAMS_KEY_SEI_KANJI         = "sei_kanji";
    private static final String PARAMS_KEY_MEI_KANJI         = "mei_kanji";
    private static final String PARAMS_KEY_SEI_KANA          = "sei_kana";
    private static final String PARAMS_KEY_MEI_KANA          = "mei_kana";
    private static final String PARAMS_KEY_BLOOD_TYPE        = "blood_type";
    private static final String PARAMS_KEY_CATEGORY          = "category";
    private static final String PARAMS_KEY_ACTION            = "action";
    private static final String PARAMS_KEY_LABEL             = "label";
    private static final String PARAMS_KEY_VALUE             = "value";
    private static final String PARAMS_KEY_BOOK_NAME         = "book_name";
    private static final String PARAMS_KEY_BOOK_CODE         = "menu_code";
    private static final String PARAMS_KEY_MENU_ID           = "menu_id";
    private static final String PARAMS_KEY_LINK_TAG          = "link_tag";

    /**
     * Private so the class is used only through its static methods.
     */
    private UserUtility() {}

    /** 本人または相手のプロフィール情報を更新する */
    public static JSONObject updateProfile(Context context, UserJsonBean userBean, ProfileJsonBean profileBean,
                                           boolean isNew, boolean isSelf) throws BravazoServerException {
        String url;
        // 10 is only the initial capacity; a partner update adds 13 pairs and a self update 14 (12
        // common fields, then trouble for self, is_new and key).
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(10);

        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_USER_ID, userBean.getId()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_USER_TOKEN, userBean.getToken()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_NAME, profileBean.getNickname()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_BIRTHDAY, profileBean.getBirthDate()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_SEX, profileBean.getStrEngSex()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_SEI_KANJI, profileBean.getLastNameKanji()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_MEI_KANJI, profileBean.getFirstNameKanji()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_SEI_KANA, profileBean.getLastNameKana()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_MEI_KANA, profileBean.getFirstNameKana()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_BLOOD_TYPE, String.valueOf(profileBean.getBloodType())));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_BIRTH_TIME, profileBean.getBirthTime()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_BIRTH_PLACE, profileBean.getBirthPlace()));
        if (isSelf) {
            // Only the self profile carries the trouble field; partner updates leave it out
            // entirely.
            params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_TROUBLE, String.valueOf(profileBean.getProfileTrouble())));
        }

        // isNew is sent as the literal text "yes" or "no", not as "true"/"false".
        String isNewString = isNew ? "yes" : "no";
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_IS_NEW, isNewString));

        if (isSelf) {
            // For self the key is the fixed text "self" and the request goes to
            // update_self_profile; for a partner, the bean's own profile key is sent to
            // update_partner_profile instead.
            params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_PROFILE_KEY, "self"));
            // 本人登録のupdate
            url = StringUtility.append("https://", context.getString(R.string.server_host),
                    "/user/", URL_UPDATE_SELF_PROFILE);
        } else {
            params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_PROFILE_KEY, profileBean.getProfileKey()));
            // 相手登録のupdate
            url = StringUtility.append("https://", context.getString(R.string.server_host),
                    "/user/", URL_UPDATE_PARTNER_PROFILE);
        }
        // A null response counts as a communication failure and is raised as BravazoServerException.
        String response = ConnectionUtility.startHttpGet(url, params, true);
        if (response == null) {
            throw new BravazoServerException("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }
        // Only a status accepted by JsonUtility returns "contents". Any other status, a body that
        // is not JSON, or a missing "contents" object ends in BravazoServerException, and the JSON
        // case appends the raw response.
        try {
            JSONObject userJson = new JSONObject(response);
            if (JsonUtility.isJsonStatusOk(userJson)) {
                return userJson.getJSONObject("contents");
            }
            throw new BravazoServerException(
                    StringUtility.append("\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb\u60c5\u5831\u306e\u66f4\u65b0\u306b\u5931\u6557\u3057\u307e\u3057\u305f"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException(StringUtility.append("user.json\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n", " response = ", response), e);
        }
    }

    /** track eventの呼び出し */
    public static void trackWithParams(Context context, UserJsonBean userBean, HashMap<String, String> params)
            throws BravazoServerException {
        // The short keys _tec, _tea, _tel and _tev of params become category, action, label and
        // value. A key absent from params gives a pair with a null value, and params itself must
        // be non-null. Only user_id is sent, with no token.
        String url = StringUtility.append("https://", context.getString(R.string.server_host),
                "/user/", URL_TRACK_ANALYTICS);
        List<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>(5);
        paramList.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userBean.getId()));
        paramList.add(new Pair<String, String>(PARAMS_KEY_CATEGORY, params.get("_tec")));
        paramList.add(new Pair<String, String>(PARAMS_KEY_ACTION, params.get("_tea")));
        paramList.add(new Pair<String, String>(PARAMS_KEY_LABEL, params.get("_tel")));
        paramList.add(new Pair<String, String>(PARAMS_KEY_VALUE, params.get("_tev")));
        String response = ConnectionUtility.startHttpGet(url, paramList, true);
        // The body is never parsed here, so any non-null reply counts as success, even one whose
        // status is not OK.
        if (response == null) {
            throw new BravazoServerException("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }
    }

    /**
     * Returns the "contents" object from the book_status reply, using the same credentials pair as
     * the other profile calls.
     */
    public static JSONObject getBookStatus(Context context, UserJsonBean userBean, String bookName) throws BravazoServerException {
        String url = StringUtility.append("https://", context.getString(R.string.server_host),
                "/user/", URL_GET_BOOK_STATUS);
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userBean.getId()));
        params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));
        // book_name is added only when bookName is non-null, so a null name sends just the
        // credentials.
        if (bookName != null) {
            params.add(new Pair<String, String>(PARAMS_KEY_BOOK_NAME, bookName));
        }

        // Handling matches updateProfile: null response, non-OK status and JSON errors all end in
        // BravazoServerException.
        String response = ConnectionUtility.startHttpGet(url, params, true);
        if (response == null) {
            throw new BravazoServerException("通信に失敗しました。");
        }
        try {
            JSONObject bookJson = new JSONObject(response);
            if (JsonUtility.isJsonStatusOk(bookJson)) {
                return bookJson.getJSONObject("contents");
            }
            throw new BravazoServerException(
                    StringUtility.append("プロフィール情報の更新に失敗しました"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException(StringUtility.append("book.jsonの生成に失敗しました。\n", " response = ", response), e);
        }

    }

    /** パートナー情報の削除 */
    public static JSONObject deleteProfile(Context context, UserJsonBean userBean, String profileKey) throws BravazoServerException {
        // Sends the credentials and the profileKey as given, with no null check on profileKey.
        String url = StringUtility.append("https://", context.getString(R.string.server_host),
                "/user/", URL_DELETE_PARTNER_PROFILE);
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(3);
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_USER_ID, userBean.getId()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_USER_TOKEN, userBean.getToken()));
        params.add(new Pair<String, String>(UserUtility.PARAMS_KEY_PROFILE_KEY, profileKey));
        String response = ConnectionUtility.startHttpGet(url, params, true);
        if (response == null) {
            throw new BravazoServerException("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }
        // Same outcome rules as updateProfile: the "contents" object when the status is OK,
        // otherwise a BravazoServerException with a deletion-specific message.
        try {
            JSONObject userJson = new JSONObject(response);
            if (JsonUtility.isJsonStatusOk(userJson)) {
                return userJson.getJSONObject("contents");
            }
            throw new BravazoServerException(
                    StringUtility.append("\u30d7\u30ed\u30d5\u30a3\u30fc\u30eb\u60c5\u5831\u306e\u524a\u9664\u306b\u5931\u6557\u3057\u307e\u3057\u305f"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException(StringUtility.append("user.json\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\n", " response = ", response), e);
        }
    }

    /**
     * Returns true only on an OK status and throws in every other case, so it never returns false;
     * callers see failure only through the exception.
     */
    public static boolean updateBookReadFlag(Context context, UserJsonBean userBean, String bookCode, String bookName) throws BravazoServerException {
        String url = StringUtility.append("https://", context.getString(R.string.server_host),
                "/user/", URL_UPDATE_BOOK_STATUS);
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
        params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userBean.getId()));
        params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userBean.getToken()));
        params.add(new Pair<String, String>(PARAMS_KEY_BOOK_NAME, bookName));
        // The book code is sent under the field name menu_code, next to book_name.
        params.add(new Pair<String, String>(PARAMS_KEY_BOOK_CODE, bookCode));
        String response = ConnectionUtility.startHttpGet(url, params, true);
        if (response == null) {
            throw new BravazoServerException("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }
        try {
            JSONObject notificationSettingJson = new JSONObject(response);
            if (JsonUtility.isJsonStatusOk(notificationSettingJson)) {
                return true;
            }
            throw new BravazoServerException(
                    StringUtility.append("鑑定書の既読更新の更新に失敗しました"));


        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException(
                    StringUtility.append("鑑定書の既読更新の更新に失敗しました\n", " response = ", response), e);
        }
    }

    /**
     * user/update_device_token.htmlを呼び出す。
     *
     * @param context
     * @param userId
     * @param userToken
     * @param deviceToken
     */
    public static boolean updateDeviceId(Context context, String userId,
                                                String userToken, String deviceToken) throws BravazoServerException {

        // Unlike the bean-based calls, user id and token arrive as plain strings. env is read from
        // the server_env string resource on each call.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userId));
        params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userToken));
        params.add(new Pair<String, String>(PARAMS_KEY_DEVICE_TOKEN, deviceToken));
        params.add(new Pair<String, String>(PARAMS_KEY_ENV, context.getString(R.string.server_env)));
        // These two fields are fixed strings on every call and do not depend on the arguments.
        params.add(new Pair<String, String>(PARAMS_KEY_NOTIFICATION_ARN_NUM, "1"));
        params.add(new Pair<String, String>(PARAMS_KEY_API_VERSION, "2"));
        String url = StringUtility.append("https://", context.getString(R.string.server_host),
                "/user/", URL_UPDATE_DEVICE_TOKEN);
        String response = ConnectionUtility.startHttpGet(url, params, true);

        /* JSONの取得に失敗したか */
        if (response == null) {
            throw new BravazoServerException("通信に失敗しました");
        }
        try {
            JSONObject settingJson = new JSONObject(response);
            /* "status"がOKだったか */
            if (JsonUtility.isJsonStatusOk(settingJson)) {
                // Like updateBookReadFlag, the method returns true or throws and never returns
                // false.
                return true;
            } else {
                throw new BravazoServerException("デバイスIDの更新に失敗しました");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException(
                    StringUtility.append("update_device_id.json", "の生成に失敗しました。\n", " response = ", response), e);
        }
    }

    /**
     * ユーザ登録を行う。
     * userIdとuserTokenを含むUserJsonBeanを返す。
     *
     * @param context
     * @return ユーザ登録が完了した場合、UserJsonBean。 null以外は成功していることを意味する。
     * サーバからのレスポンスが正常でない場合はPockeServerException
     */
    public static UserJsonBean resistUser(Context context) throws BravazoServerException {
        // Registers this device and returns a UserJsonBean built from the reply's "contents".
        // Whether a self profile is stored locally decides if the server is told this is an
        // existing user.
        String url = StringUtility.append("https://", context.getString(R.string.server_host),
                "/user/", URL_CREATE_USER);

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(2);
        params.add(new Pair<String, String>(PARAMS_KEY_DEVICE_TYPE, "android"));
        params.add(new Pair<String, String>(PARAMS_KEY_VERSION, context.getString(R.string.api_version)));
        // Reading the local self profile is best effort. Any exception is logged and leaves
        // dbProfile null, so a database failure is reported to the server as a new user.
        ProfileDao dao = new ProfileDao(context);
        Profile dbProfile = null;
        try {
            dbProfile = dao.loadSelf();
        } catch (Exception e) {
            // ログをとるだけにする
            Log.e(TAG + "#resistUser", "error : ", e);
            e.printStackTrace();
        }

        // The user_type preference is written before the request is sent, so it is already "new"
        // or "update" even when registration then fails.
        SharedPreferences sharedPreferences = PreferencesManager.getSharedPreferences();

        if (dbProfile == null) {

            // 本人のプロフィールがDBに無い場合は新規ユーザー
            params.add(new Pair<String, String>(PARAMS_KEY_IS_UPDATE_USER, "false"));
            sharedPreferences.edit().putString("user_type", "new").apply();
        } else {
            // 本人のプロフィールがDBにある場合は既存ユーザー
            params.add(new Pair<String, String>(PARAMS_KEY_IS_UPDATE_USER, "true"));
            sharedPreferences.edit().putString("user_type", "update").apply();
        }

        // The only call here that uses the two-argument startHttpGet; the others pass true as a
        // third argument.
        String response = ConnectionUtility.startHttpGet(url, params);

        if (response == null) {
            throw new BravazoServerException("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
        }

        UserJsonBean userBean;
        try {
            JSONObject regUserJson = new JSONObject(response);
            if (JsonUtility.isJsonStatusOk(regUserJson)) {
                // A missing or non-object "contents" raises JSONException, which the catch below
                // turns into BravazoServerException.
                userBean = new UserJsonBean(regUserJson.getJSONObject("contents"));
            } else {
                throw new BravazoServerException(StringUtility.append("\u30e6\u30fc\u30b6\u30fc\u767b\u9332\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BravazoServerException(StringUtility.append("register.json", "の生成に失敗しました。\n", " response = ", response), e);
        }

        return userBean;
    }

    /**
     * Reads the locally saved user.json text and parses it into a bean. Unlike the server calls it
     * never throws a BravazoServerException; a JSONException is printed and null is returned.
     */
    public static UserJsonBean createUserBean(Context context) {
        UserJsonBean userBean = null;
        String userString = Utility.loadLocalData(context, "user.json");
        try {
            userBean = new UserJsonBean(new JSONObject(userString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userBean;
    }

    /** グロナビwhat'snew横のnewを非表示にする。 */
    public static boolean updateClick(String linkTag) throws BravazoServerException {

        // Credentials come from shared preferences rather than parameters. A missing entry becomes
        // "", which is still sent.
        SharedPreferences sharedPreferences = PreferencesManager.getSharedPreferences();
        String userId = sharedPreferences.getString("user_id", "");
        String userToken = sharedPreferences.getString("user_token", "");

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>(PARAMS_KEY_USER_ID, userId));
        params.add(new Pair<String, String>(PARAMS_KEY_USER_TOKEN, userToken));
        params.add(new Pair<String, String>(PARAMS_KEY_LINK_TAG, linkTag));

        // The host comes from the application instance, because this method takes no Context.
        String url = StringUtility.append("https://", MainApplication.getInstance().getString(R.string.server_host),
                "/user/", URL_UPDATE_CLICK_FLAG);
        /** POST */
        String response = ConnectionUtility.startHttpPost(url, params, null, true, true);
        if (response == null) {
            throw new BravazoServerException("通信に失敗しました。");
        }
        try {
            JSONObject updateClickJson = new JSONObject(response);

            // Only an OK status returns true; every other outcome throws BravazoServerException.
            if (JsonUtility.isJsonStatusOk(updateClickJson)) {
                return true;
            } else {
                //サーバーエラー
                throw new BravazoServerException(StringUtility.append("What's Newの更新に失敗しました"));
            }
        } catch (JSONException e) {
            // Unparseable JSON is printed and rethrown with the raw response appended to the
            // message.
            e.printStackTrace();
            throw new BravazoServerException(
                    StringUtility.append("What's Newの更新結果JSONの生成に失敗しました\n", " response = ", response), e);
        }
    }
}
