/*
 * Names every preference key the app uses and reads and writes them in one private
 * SharedPreferences file named fortune_pref. Each helper gets that file again through
 * getSharedPreferences, which asks the MainApplication instance for it, so all keys share one
 * store. Writes go through apply(). Reads return a default when the key is absent.
 * getReloadFlagKey builds extra keys from existing ones rather than storing anything itself.
 */
package jp.co.bravazo.android.fortune_app.util;

import android.app.Activity;
import android.content.SharedPreferences;

import jp.co.bravazo.android.fortune_app.activity.MainApplication;

/**
 * Preferences関係を一括で管理するクラス.
 * 
 *
 */
public class PreferencesManager {

    /** メニューバージョン */
    public static final String PREF_MENU_VERSION = "menu_version";
    /** プリファレンスファイル名 */
    public static final String PREF_FILE = "fortune_pref";
    /** このユーザーに紐ずくトークン */
    public static final String PREF_KEY_TOKEN = "access_token";
    /** このユーザーに紐ずく占い履歴復元フラグ */
    public static final String PREF_KEY_IS_HISTORY_RESTORE = "is_history_restore";
    /** このユーザーに紐ずく占いプロフィール復元フラグ */
    public static final String PREF_KEY_IS_PROFILE_RESTORE = "is_profile_restore";
    /** このユーザーに紐ずくタイプ */
    public static final String PREF_KEY_USER_TYPE = "user_type";
    /** このユーザーに紐ずく保存結果 id */
    public static final String PREF_KEY_SAVED_RESULT_ID = "saved_result_id";
    /** トップ画面での復元ダイアログ表示に使うフラグ */
    public static final String PREF_KEY_IS_SHOW_TOP_RESTORE_DIALOG = "is_show_top_restore_dialog";
    /** MenuListのバージョン */
    public static final String PREF_MENULIST_VERSION = "menulist_version";
    
    /** プリファレンス設定時 ユーザーID */
    public static final String PREF_USER_ID = "user_id";
    /** プリファレンス設定時 ユーザートークン */
    public static final String PREF_USER_TOKEN = "user_token";
    
    /** レビュー依頼文言 */
    public static final String REVIEW_REQUEST_TEXT = "review_request_text";
    /** Reviewer表示済の情報 */
    public static final String IS_REVIEWED = "is_reviewed";
    
    /**  C2DMプリファレンス設定値 */
    public static final String PREF_C2DM_ENABLE = "c2dm_enable";
    /**  PREF C2DM登録ID */
    public static final String PREF_C2DM_REGISTRATION_ID = "c2dm_registration_id";

    /**  PREF ディープリンク処理後のURL */
    public static final String PREF_DEEP_LINK_URL = "deep_link_url";
    
    /** MetapsカウンターのKEY値 */
    public static final String METAPS_COUNT = "metaps_cnt";
    
    /** 起動日のKEY値 */
    public static final String LAUNCH_DATE = "launch_date";
    
    /** メニュ一覧が更新されたかどうか */
    public static final String PREF_IS_UPDATE_MENU = "is_update_menu";
    
    /** 大バナーの有効不効 */
    public static final String IS_BIG_BANNER = "is_big_banner";
    /** 大バナーのメッセージ */
    public static final String BIG_BANNER_MSG = "big_banner_msg";
    /** 大バナー画像のディレクトリパス */
    public static final String BIG_BANNER_IMG_PATH = "big_banner_img_path";
    /** 大バナー表示後の遷移先URL */
    public static final String BIG_BANNER_URL = "big_banner_url";
    
    /** アプリリンク機能可否*/
    public static final String IS_APP_LINK = "is_app_link";
    /** アプリリンクメッセージ*/
    public static final String APP_LINK_MSG = "app_link_msg";
    /** アプリリンクパッケージ名*/
    public static final String APP_LINK_PACKAGE = "app_link_package";
    /** アプリリンク表示期間開始*/
    public static final String APP_LINK_START_DATE = "app_link_start_date";
    /** アプリリンク表示期間終了*/
    public static final String APP_LINK_END_DATE = "app_link_end_date";

    /**  Facebook初回インストール情報 */
    public static final String IS_INSTALLED_FACEBOOK = "is_installed_facebook";

    /** プッシュ通知を受け取った最終バージョン */
    public static final String LAST_INFORMED_VERSION = "last_informed_version";

    /** アプリ初回起動日 */
    public static final String FIRST_LAUNCH_DATE = "first_launch_date";
    /** 新規インストールされたアプリかどうか */
    public static final String IS_NEWLY_INSTALLED_APP = "is_newly_installed_app";
    /** コンバージョン済みかどうか */
    public static final String IS_CONVERTED = "is_converted";
    /** アプリ初回起動時のアプリバージョン */
    public static final String FIRST_INSTALLED_APP_VERSION = "first_installed_app_version";
    
    /** プッシュ通知フラグ */
    public static final String IS_PUSH_NOTICE = "is_push_notice";
    /** ハッシュを生成済みかどうか */
    public static final String IS_CREATE_HASH = "is_create_hash";

    /** 新しいハッシュかどうか */
    public static final String IS_NEW_HASH = "is_new_hash";
    
    /** preferenceKEYに紐ずく空文字を返す。 */
    private static final String EMPTY = "";
    
    /**
     * ロードフラグのKEYを生成する。
     * @param key ユニークkey（プログラムから参照すべき key値）
     * @return ユニークKeyに紐ずくリロードフラグのKEYを生成して返す
     */
    public static String getReloadFlagKey(String key) {
        // Only builds a key name, e.g. "menu_version" becomes "IS_RELOAD_menu_version", so a
        // reload flag lives beside its base key in the same file.
        return "IS_RELOAD_" + key;
    }
    
    /**
     * SharedPreferenceを取得する。
     * @return preferenceファイル情報
     */
    public static SharedPreferences getSharedPreferences() {
        // Fetched on every call from the application context, with MODE_PRIVATE so only this app
        // can read the file.
        return MainApplication.getInstance().getSharedPreferences(PREF_FILE, Activity.MODE_PRIVATE);
    }
    
    /**
     * Strをpreferenceに保存する。
     * @param key Key値
     * @param value value文字列値
     */
    public static void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, and
        // reports no success or failure.
        getSharedPreferences().edit().putString(key, value).apply();
    }
    
    /**
     * preferenceに保存してあるstrを取得する。
     * @param key Key
     * @return Key値に帯づいた文字列値
     */
    public static String getString(String key) {
        // A missing key gives the empty string, not null. A key holding a non-string value makes
        // SharedPreferences throw ClassCastException.
        return getSharedPreferences().getString(key, EMPTY);
    }
    
    /**
     * preferenceに保存してあるstrを取得する。
     * @param key Key
     * @param def 存在しないときのデフォルト値
     * @return Key値に帯づいた文字列値
     */
    public static String getString(String key, String def) {
        // When the key is absent, def is returned without reading the stored value.
        if (hasKey(key) == false) {
            return def;
        } else {
            return getSharedPreferences().getString(key, def);
        }
    }

    /**
     * preferenceに保存してあるbooleanを取得する。
     * @param key Key
     * @return Key値に帯づいたboolean値
     */
    public static boolean getBoolean(String key) {
        // A missing key reads as false.
        return getBoolean(key, false);
    }

    /**
     * preferenceに保存してあるboolを取得する。
     * @param key Key
     * @param def 存在しないときのデフォルト値
     * @return Key値に帯づいたboolean値
     */
    public static boolean getBoolean(String key, boolean def) {
        // A key stored with a non-boolean value makes SharedPreferences throw ClassCastException
        // rather than return def.
        if (hasKey(key) == false) {
            return def;
        } else {
            return getSharedPreferences().getBoolean(key, def);
        }
    }

    /**
     * prferenceの中にkeyが含まれるかどうか判定する。
     * @param key Key文字列
     * @return KEY_Hit trueヒット: false非ヒット
     */
    public static boolean hasKey(String key) {
        // True for a key of any stored type, so true does not guarantee that the string or boolean
        // readers will succeed.
        return getSharedPreferences().contains(key);
    }
    
}
