/*
 * Takes a snapshot of the nine profile-field switches for either the user ("self") or the partner
 * by querying FortuneConfigManager once per field in the constructor. The values are stored in
 * fields and never re-read, so later resource changes do not reach an existing instance. The
 * getters and toString only return the stored booleans.
 */
package jp.co.bravazo.android.fortune_app.model.config;

public class FortuneConfigValueObject {
    private static final String TAG = FortuneConfigValueObject.class.getSimpleName();

    /**
     * Each flag is true only when its resource text is exactly "ON"; a missing-but-invalid value
     * is stored as false.
     */
    private boolean isUseSeiKanji;
    private boolean isUseMeiKanji;
    private boolean isUseSeiKana;
    private boolean isUseMeiKana;
    private boolean isUseBirthday;
    private boolean isUseBirthTime;
    private boolean isUseBirthPlace;
    private boolean isUseBloodType;
    private boolean isUseSex;

    /**
     * isMy picks the "self" or "partner" resources for every field. Each manager call can show its
     * own error toast, so building one object with several bad values shows several toasts.
     */
    public FortuneConfigValueObject(FortuneConfigManager manager, boolean isMy) {
        isUseSeiKanji = manager.isUseSeiKanji(isMy);
        isUseMeiKanji = manager.isUseMeiKanji(isMy);
        isUseSeiKana = manager.isUseSeiKana(isMy);
        isUseMeiKana = manager.isUseMeiKana(isMy);
        isUseBirthday = manager.isUseBirthday(isMy);
        isUseBirthTime = manager.isUseBirthTime(isMy);
        isUseBirthPlace = manager.isUseBirthPlace(isMy);
        isUseBloodType = manager.isUseBloodType(isMy);
        isUseSex = manager.isUseSex(isMy);

        isUseSeiKanji = manager.isUseSeiKanji(isMy);
    }

    public boolean isUseSeiKanji() {
        return isUseSeiKanji;
    }

    public boolean isUseMeiKanji() {
        return isUseMeiKanji;
    }

    public boolean isUseSeiKana() {
        return isUseSeiKana;
    }

    public boolean isUseMeiKana() {
        return isUseMeiKana;
    }

    public boolean isUseBirthday() {
        return isUseBirthday;
    }

    public boolean isUseBirthTime() {
        return isUseBirthTime;
    }

    public boolean isUseBirthPlace() {
        return isUseBirthPlace;
    }

    public boolean isUseBloodType() {
        return isUseBloodType;
    }

    public boolean isUseSex() {
        return isUseSex;
    }

    @Override
    public String toString() {
        // Lists all nine stored flags in field order, for logging.
        return "FortuneConfigValueObject{" +
                "isUseSeiKanji=" + isUseSeiKanji +
                ", isUseMeiKanji=" + isUseMeiKanji +
                ", isUseSeiKana=" + isUseSeiKana +
                ", isUseMeiKana=" + isUseMeiKana +
                ", isUseBirthday=" + isUseBirthday +
                ", isUseBirthTime=" + isUseBirthTime +
                ", isUseBirthPlace=" + isUseBirthPlace +
                ", isUseBloodType=" + isUseBloodType +
                ", isUseSex=" + isUseSex +
                '}';
    }
}
