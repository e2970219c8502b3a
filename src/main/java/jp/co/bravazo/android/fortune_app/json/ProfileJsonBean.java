package jp.co.bravazo.android.fortune_app.json;

import jp.co.bravazo.android.fortune_app.util.DateUtility;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;

import org.json.JSONObject;

/**
 * One profile as the user document ("profile"."self" and each value of "profile"."partners") and a
 * fortune result ("i_profile", "y_profile") hold it. The JSON keys are the names the app sends for
 * the same fields in UserUtility.updateProfile.
 */
public class ProfileJsonBean {

    private static final String JSON_KEY_PROFILE_KEY = "key";
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_BIRTHDAY = "birthday";
    private static final String JSON_KEY_BIRTH_TIME = "birth_time";
    private static final String JSON_KEY_BIRTH_PLACE = "birth_place";
    private static final String JSON_KEY_SEX = "sex";
    private static final String JSON_KEY_BLOOD_TYPE = "blood_type";
    private static final String JSON_KEY_TROUBLE = "trouble";
    private static final String JSON_KEY_SEI_KANJI = "sei_kanji";
    private static final String JSON_KEY_MEI_KANJI = "mei_kanji";
    private static final String JSON_KEY_SEI_KANA = "sei_kana";
    private static final String JSON_KEY_MEI_KANA = "mei_kana";

    /** 性別(0:男性, 1:女性, -1:未設定) */
    private static final int SEX_MALE = 0;
    private static final int SEX_FEMALE = 1;
    private static final int SEX_UNSET = -1;

    /** 血液型(1:A, 2:B, 3:O, 4:AB, 5:不明) */
    private static final int BLOOD_UNKNOWN = 5;

    /** 悩みの最大値(Define.TROUBLE_LIST の件数) */
    private static final int TROUBLE_MAX = 6;

    /** "self" for the own profile, the server-issued key for a partner, null for a new partner. */
    private String profileKey = null;
    /** Never null: it is the replacement text of String.replaceAll in menu titles. */
    private String nickname = "";
    private String lastNameKanji = null;
    private String firstNameKanji = null;
    private String lastNameKana = null;
    private String firstNameKana = null;
    /** yyyyMMdd, null when absent. */
    private String birthDate = null;
    /** HHmm, "9999" when unknown. */
    private String birthTime = null;
    /** Prefecture number as Places numbers them ("01".."81"), "99" when unknown or abroad. */
    private String birthPlace = null;
    private int sex = SEX_UNSET;
    private int bloodType = BLOOD_UNKNOWN;
    /** 0 for none, 1..6 for Define.TROUBLE_LIST[n-1]. */
    private int profileTrouble = 0;

    /**
     * Creates an empty profile.
     */
    public ProfileJsonBean() {
    }

    /**
     * Reads one profile object. A null or empty object gives an empty profile; a missing key keeps
     * the default. Sex is "male"/"female" in JSON (0/1 is accepted too); a blood type outside 1..5
     * becomes 5 and a trouble outside 0..6 becomes 0.
     */
    public ProfileJsonBean(JSONObject obj) {
        if (obj == null) {
            return;
        }
        this.profileKey = JsonUtility.getString(obj, JSON_KEY_PROFILE_KEY, null);
        this.nickname = JsonUtility.getString(obj, JSON_KEY_NAME, "");
        this.lastNameKanji = JsonUtility.getString(obj, JSON_KEY_SEI_KANJI, null);
        this.firstNameKanji = JsonUtility.getString(obj, JSON_KEY_MEI_KANJI, null);
        this.lastNameKana = JsonUtility.getString(obj, JSON_KEY_SEI_KANA, null);
        this.firstNameKana = JsonUtility.getString(obj, JSON_KEY_MEI_KANA, null);
        this.birthDate = JsonUtility.getString(obj, JSON_KEY_BIRTHDAY, null);
        this.birthTime = JsonUtility.getString(obj, JSON_KEY_BIRTH_TIME, null);
        this.birthPlace = JsonUtility.getString(obj, JSON_KEY_BIRTH_PLACE, null);

        String strSex = JsonUtility.getString(obj, JSON_KEY_SEX, "");
        if (strSex.equals("male") || strSex.equals(String.valueOf(SEX_MALE))) {
            this.sex = SEX_MALE;
        } else if (strSex.equals("female") || strSex.equals(String.valueOf(SEX_FEMALE))) {
            this.sex = SEX_FEMALE;
        }

        int blood = JsonUtility.getInt(obj, JSON_KEY_BLOOD_TYPE, BLOOD_UNKNOWN);
        if (1 <= blood && blood <= BLOOD_UNKNOWN) {
            this.bloodType = blood;
        }

        int trouble = JsonUtility.getInt(obj, JSON_KEY_TROUBLE, 0);
        if (0 <= trouble && trouble <= TROUBLE_MAX) {
            this.profileTrouble = trouble;
        }
    }

    public String getProfileKey() {
        return profileKey;
    }

    public void setProfileKey(String profileKey) {
        this.profileKey = profileKey;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * null is stored as "".
     */
    public void setNickname(String nickname) {
        this.nickname = (nickname == null) ? "" : nickname;
    }

    public String getLastNameKanji() {
        return lastNameKanji;
    }

    public void setLastNameKanji(String lastNameKanji) {
        this.lastNameKanji = lastNameKanji;
    }

    public String getFirstNameKanji() {
        return firstNameKanji;
    }

    public void setFirstNameKanji(String firstNameKanji) {
        this.firstNameKanji = firstNameKanji;
    }

    public String getLastNameKana() {
        return lastNameKana;
    }

    public void setLastNameKana(String lastNameKana) {
        this.lastNameKana = lastNameKana;
    }

    public String getFirstNameKana() {
        return firstNameKana;
    }

    public void setFirstNameKana(String firstNameKana) {
        this.firstNameKana = firstNameKana;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(String birthTime) {
        this.birthTime = birthTime;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    /**
     * 性別をサーバー送信用の文字列で取得する。
     *
     * @return 0 なら "male"、1 なら "female"、それ以外は null(送信しない)
     */
    public String getStrEngSex() {
        if (sex == SEX_MALE) {
            return "male";
        } else if (sex == SEX_FEMALE) {
            return "female";
        }
        return null;
    }

    public int getBloodType() {
        return bloodType;
    }

    public void setBloodType(int bloodType) {
        this.bloodType = bloodType;
    }

    public int getProfileTrouble() {
        return profileTrouble;
    }

    public void setProfileTrouble(int profileTrouble) {
        this.profileTrouble = profileTrouble;
    }

    /**
     * 生年月日から満年齢を算出する。生年月日が無い・不正な場合は 0。
     */
    public int getAge() {
        return DateUtility.calcAge(birthDate);
    }

    /**
     * Returns the nickname, which is what the profile spinners (ArrayAdapter) show.
     */
    @Override
    public String toString() {
        return nickname;
    }
}
