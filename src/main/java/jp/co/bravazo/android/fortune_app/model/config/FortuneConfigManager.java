/*
 * Reads per-profile ON/OFF switches from string resources and turns them into booleans, showing a
 * toast and logging when a value is neither. getInstance creates one instance on first use and
 * keeps that activity's application Context and Resources for every later lookup. Each isUseX
 * method passes a name suffix and a Japanese label to the three-argument getBooleanConfig. That
 * method prefixes "self" or "partner" and hands the full resource name to the two-argument form,
 * which does the lookup.
 */
package jp.co.bravazo.android.fortune_app.model.config;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import jp.co.bravazo.android.fortune_app.util.Utility;

public class FortuneConfigManager {

    public static final String TAG = "bravazo";

    protected Context context;
    protected Resources res;
    /**
     * Set by the first getInstance call and never reset here, so the Context captured then serves
     * the whole process.
     */
    private static FortuneConfigManager instance;

    public static final String CONFIG_NAME_PREFIX_SELF = "self";
    public static final String CONFIG_NAME_PREFIX_PARTNER = "partner";

    public static final String CONFIG_ON = "ON";
    public static final String CONFIG_OFF = "OFF";

    private FortuneConfigManager(Activity showingActivity) {
        this.context = showingActivity.getApplicationContext();
        this.res = context.getResources();
    }

    /**
     * Only the application context of the first call's activity is kept, so no activity is held.
     * Later calls return the same instance, and error toasts use that context.
     */
    public static FortuneConfigManager getInstance(Activity showingActivity) {
        if (instance == null) {
            instance = new FortuneConfigManager(showingActivity);
        }
        return instance;
    }


    /**
     * With isMy true this reads the string resource self_use_sei_kanji, otherwise
     * partner_use_sei_kanji; the label is used only in the error message.
     */
    public boolean isUseSeiKanji(boolean isMy) {
        return getBooleanConfig("_use_sei_kanji", "プロフィール(姓)のON/OFF", isMy);
    }

    public boolean isUseMeiKanji(boolean isMy) {
        return getBooleanConfig("_use_mei_kanji", "プロフィール(名)のON/OFF", isMy);
    }

    public boolean isUseSeiKana(boolean isMy) {
        return getBooleanConfig("_use_sei_kana", "プロフィール(せい)のON/OFF", isMy);
    }

    public boolean isUseMeiKana(boolean isMy) {
        return getBooleanConfig("_use_mei_kana", "プロフィール(めい)のON/OFF", isMy);
    }

    public boolean isUseBirthday(boolean isMy) {
        return getBooleanConfig("_use_birthday", "プロフィール(出生日)のON/OFF", isMy);
    }

    public boolean isUseBirthTime(boolean isMy) {
        return getBooleanConfig("_use_birth_time", "プロフィール(出生時刻)のON/OFF", isMy);
    }

    public boolean isUseBirthPlace(boolean isMy) {
        return getBooleanConfig("_use_birth_place", "プロフィール(出生地)のON/OFF", isMy);
    }

    public boolean isUseBloodType(boolean isMy) {
        return getBooleanConfig("_use_blood_type", "プロフィール(血液型)のON/OFF", isMy);
    }

    public boolean isUseSex(boolean isMy) {
        return getBooleanConfig("_use_sex", "プロフィール(性別)のON/OFF", isMy);
    }

    public boolean getBooleanConfig(String valueName, String errorValueName) {
        // The name is resolved at run time in the app's own package; if no string resource has
        // that name, getIdentifier returns 0 and getString throws Resources.NotFoundException, so
        // showError is not reached.
        String configValue = res.getString(res.getIdentifier(valueName, "string", context.getPackageName()));
        // Matching is exact and case-sensitive: "on", "On" or an empty value all fall through to
        // the error.
        if (configValue.equals(CONFIG_ON)) return true;
        if (configValue.equals(CONFIG_OFF)) return false;

        showError(errorValueName);

        // An invalid value counts as OFF once the error has been shown.
        return false;
    }

    public boolean getBooleanConfig(String valueName, String errorValueName, boolean isMy) {
        // Example: valueName "_use_sex" with isMy false becomes "partner_use_sex"; the leading
        // underscore in each suffix supplies the separator.
        valueName = isMy ? CONFIG_NAME_PREFIX_SELF + valueName : CONFIG_NAME_PREFIX_PARTNER + valueName;
        return getBooleanConfig(valueName, errorValueName);
    }

    public void showError(String errorValueName) {
        // The label is wrapped in double quotes ahead of a fixed Japanese sentence; the same text
        // goes to a long toast and to the error log.
        String errorMessage = "\"" + errorValueName + "\"の設定が無効です。";
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        Log.e(FortuneConfigManager.TAG, Utility.getParentMethodName(1) + " " + errorMessage);
    }
}
