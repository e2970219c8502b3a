package jp.co.bravazo.android.fortune_app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

/**
 * Config設定を管理するクラス<br>
 * ※占い固有のパラメータをConfigから取得
 */
public class FortuneConfigManager {
	public static final String TAG="bravazo";
	public static final String CONFIG_ON = "ON";
	public static final String CONFIG_OFF = "OFF";
	public static final String CONFIG_NAME_PREFIX_SELF = "self";
	public static final String CONFIG_NAME_PREFIX_PARTNER ="partner";
	/**
	 * Holds the application context of the first getInstance call's activity, so no activity is
	 * kept. Later calls return the same instance.
	 */
	private static FortuneConfigManager instance = null;
	protected Context context;
	protected Resources res;

	/** コンストラクタ */
	private FortuneConfigManager(Activity activity) {
		this.context = activity.getApplicationContext();
		res = context.getResources();
	}

	/**
	 * インスタンス生成
	 * <br>★基本的にnull禁止
	 * @param activity Activity
	 * @return FortuneConfigManager
	 */
	public static FortuneConfigManager getInstance(Activity activity){
		if( instance == null ){
			instance = new FortuneConfigManager(activity);
		}
		return instance;
	}

	/**
	 * プロフィール(姓)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseSeiKanji(boolean isSelf){
		String configName = "_use_sei_kanji";
		String configTitle = "プロフィール(姓)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(名)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseMeiKanji(boolean isSelf){
		String configName = "_use_mei_kanji";
		String configTitle = "プロフィール(名)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(せい)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseSeiKana(boolean isSelf){
		String configName = "_use_sei_kana";
		String configTitle = "プロフィール(せい)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(めい)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseMeiKana(boolean isSelf){
		String configName = "_use_mei_kana";
		String configTitle = "プロフィール(めい)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(出生日)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseBirthday(boolean isSelf){
		String configName = "_use_birthday";
		String configTitle = "プロフィール(出生日)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(出生時刻)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseBirthTime(boolean isSelf){
		String configName = "_use_birth_time";
		String configTitle = "プロフィール(出生時刻)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(出生地)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseBirthPlace(boolean isSelf){
		String configName = "_use_birth_place";
		String configTitle = "プロフィール(出生地)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(血液型)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseBloodType(boolean isSelf){
		String configName = "_use_blood_type";
		String configTitle = "プロフィール(血液型)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * プロフィール(性別)のON/OFF<br>
	 * @param isSelf: 自分or相手
	 * @return ON：true OFF：false
	 */
	public boolean isUseSex(boolean isSelf){
		String configName = "_use_sex";
		String configTitle = "プロフィール(性別)のON/OFF";
		return getBooleanConfig(configName, configTitle, isSelf);
	}

	/**
	 * 値がON/OFFをチェックして、booleanへ変換
	 * config設定が想定外の場合はエラー表示
	 *
	 * @param configName String
	 * @param configTitle String
	 * @return boolean
	 */
	public boolean getBooleanConfig(String configName, String configTitle) {
		// A missing resource gives identifier 0. getString then throws
		// Resources.NotFoundException, so the error branch is never reached.
		int identifier = res.getIdentifier(configName, "string", context.getPackageName());
		String config = res.getString(identifier);
		// The match is exact and case-sensitive, so "on" or "ON " shows the error and returns
		// false.
		if (config.equals(CONFIG_ON)) {
			return true;
		} else if (config.equals(CONFIG_OFF)) {
			return false;
		} else {
			showError(configTitle);
			return false;
		}
	}
	/**
	 * 値がON/OFFをチェックして、booleanへ変換
	 * config設定が想定外の場合はエラー表示
	 * 自分/相手のプレフィックスを付けた設定名で取得
	 *
	 * @param configName String
	 * @param configTitle String
	 * @param isSelf boolean 自分or相手
	 * @return boolean
	 */
	public boolean getBooleanConfig(String configName, String configTitle, boolean isSelf) {
		// For example, isUseSex(true) reads the string resource "self_use_sex", and
		// isUseSex(false) reads "partner_use_sex".
		if(isSelf){
			configName = CONFIG_NAME_PREFIX_SELF + configName;
		}else{
			configName = CONFIG_NAME_PREFIX_PARTNER + configName;
		}
		return getBooleanConfig(configName, configTitle);
	}
	/**
	 * 設定エラー表示
	 *
	 * @param configTitle String
	 */
	public void showError(String configTitle){
		// The message is shown as a long toast and also logged at error level.
		String msg = "\"" + configTitle + "\"の設定が無効です。";
		Toast.makeText(context, msg,Toast.LENGTH_LONG).show();
		Log.e(TAG, Utility.getParentMethodName(1) + " " + msg);
	}
}
