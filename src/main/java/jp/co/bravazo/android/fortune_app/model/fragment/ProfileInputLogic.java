/*
 * Validates profile input and maps each failure code to a message built from string resources. The
 * name fields (nickname, kanji and kana surname and given name) are delegated to InputValidator
 * along with the Resources and the isMy flag. Birthday, birth time, birth place, blood type and
 * trouble are checked only for null or empty text, and sex only for a selected radio button. Every
 * validator returns a ValidateCode constant, and createValidateMessage turns that code back into
 * text. It picks the "my"/"self" or "his"/"partner" variant of each resource from isMy.
 */
package jp.co.bravazo.android.fortune_app.model.fragment;

import android.content.res.Resources;
import android.widget.RadioGroup;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.validate.InputValidator;
import jp.co.bravazo.android.fortune_app.util.validate.InputValidator.ValidateCode;

/**
 * プロフィール入力内容の検証ロジック
 *
 */
public class ProfileInputLogic {

    /**
     * Used as the prefix of the method tag passed to DebugLogger in createValidateMessage.
     */
    private static final String TAG = ProfileInputLogic.class.getSimpleName();

    /**
     * ニックネームの検証
     * @param res リソース
     * @param value 入力値
     * @param isMy 自分の入力かどうか
     * @return 検証結果コード
     */
    public int validateNickname(Resources res, String value, boolean isMy) {
        // All five name checks pass their arguments straight to InputValidator; the code they
        // return is meant to be fed to createValidateMessage with the same isMy.
        return InputValidator.validateNickname(res, value, isMy);
    }

    /**
     * 漢字（姓）の検証
     * @param res リソース
     * @param value 入力値
     * @param isMy 自分の入力かどうか
     * @return 検証結果コード
     */
    public int validateLastNameKanji(Resources res, String value, boolean isMy) {
        return InputValidator.validateLastNameKanji(res, value, isMy);
    }

    /**
     * 漢字（名）の検証
     * @param res リソース
     * @param value 入力値
     * @param isMy 自分の入力かどうか
     * @return 検証結果コード
     */
    public int validateFirstNameKanji(Resources res, String value, boolean isMy) {
        return InputValidator.validateFirstNameKanji(res, value, isMy);
    }

    /**
     * カタカナ（姓）の検証
     * @param res リソース
     * @param value 入力値
     * @param isMy 自分の入力かどうか
     * @return 検証結果コード
     */
    public int validateLastNameKana(Resources res, String value, boolean isMy) {
        return InputValidator.validateLastNameKana(res, value, isMy);
    }

    /**
     * カタカナ（名）の検証
     * @param res リソース
     * @param value 入力値
     * @param isMy 自分の入力かどうか
     * @return 検証結果コード
     */
    public int validateFirstNameKana(Resources res, String value, boolean isMy) {
        return InputValidator.validateFirstNameKana(res, value, isMy);
    }

    // 以下の検証は、エラー時にエラーコード、正常時に1を返す

    public int validateBirthday(String birthDay) {
        // Only emptiness is checked: any non-empty text passes, whatever its date format.
        if (StringUtility.isNullOrEmpty(birthDay)) return ValidateCode.BIRTHDAY_EMPTY;

        return ValidateCode.SUCCESS;
    }

    public int validateBirthtime(String birthTime) {
        // As with the birthday, the time's format is not checked here.
        if (StringUtility.isNullOrEmpty(birthTime)) return ValidateCode.BIRTHTIME_EMPTY;

        return ValidateCode.SUCCESS;
    }

    public int validateBirthPlace(String birthPlace) {
        // Any non-empty place name passes.
        if (StringUtility.isNullOrEmpty(birthPlace)) return ValidateCode.BIRTHPLACE_EMPTY;

        return ValidateCode.SUCCESS;
    }

    /**
     * 90 when no button of rg is checked, the state saveProfile reads.
     */
    public int validateSex(RadioGroup rg) {
        // RadioGroup reports -1 when no button is checked, for example before the user taps one or
        // after clearCheck().
        if (rg.getCheckedRadioButtonId() == -1) return ValidateCode.SEX_NOT_SELECTED;

        return ValidateCode.SUCCESS;
    }

    public int validateBloodType(String bloodType) {
        // Only emptiness is checked; the text is not matched against a list of blood types.
        if (StringUtility.isNullOrEmpty(bloodType)) return ValidateCode.BLOOD_TYPE_EMPTY;

        return ValidateCode.SUCCESS;
    }

    public int validateTrouble(String trouble) {
        // Only emptiness is checked; the trouble field has no separate self and partner code.
        if (StringUtility.isNullOrEmpty(trouble)) return ValidateCode.TROUBLE_EMPTY;

        return ValidateCode.SUCCESS;
    }

    /**
     * Builds the message for one code at a time. SUCCESS and any code not listed fall to default
     * and give an empty string, which is still logged and returned, so callers can tell success
     * from an error by an empty result. isMy picks between resources prefixed error_my_ or self_
     * and those prefixed error_his_ or partner_.
     */
    public String createValidateMessage(Resources res, int result, boolean isMy) {

        String methodTag = TAG.concat("#createValidateMessage");

        // A builder, because the length cases join two resources: a limit text and an error
        // suffix.
        StringBuilder builder = new StringBuilder();

        // Switch case labels must be compile-time constants, so every ValidateCode code used below
        // has to be a distinct constant int.
        switch (result) {
            // ニックネーム：空
            case ValidateCode.NICK_NAME_EMPTY :
                if (isMy) {
                    // Empty and invalid-character cases need only one resource, a complete
                    // sentence for each side.
                    builder.append(res.getString(R.string.error_my_nickname_empty));
                } else {
                    builder.append(res.getString(R.string.error_his_nickname_empty));
                }
                break;

            // ニックネーム：文字数超過
            case ValidateCode.NICK_NAME_OVER :
                // Length messages join two resources with no separator: first the side's limit
                // text (self_max_nickname or partner_max_nickname), then the shared suffix. This
                // keeps the limits in resources, where they can differ between self and partner.
                if (isMy) {
                    builder.append(res.getString(R.string.self_max_nickname));
                    builder.append(res.getString(R.string.error_nickname_over));
                } else {
                    builder.append(res.getString(R.string.partner_max_nickname));
                    builder.append(res.getString(R.string.error_nickname_over));
                }
                break;

            // ニックネーム：文字数満たず
            case ValidateCode.NICK_NAME_LESS :
                // Same pattern as the over-length case, with the minimum-length resource for the
                // side first.
                if (isMy) {
                    builder.append(res.getString(R.string.self_min_nickname));
                    builder.append(res.getString(R.string.error_nickname_less));
                } else {
                    builder.append(res.getString(R.string.partner_min_nickname));
                    builder.append(res.getString(R.string.error_nickname_less));
                }
                break;

            // ニックネーム：使用できない文字が使用されている
            case ValidateCode.NICK_NAME_UNUSABLE_CHAR :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_nickname_invalid));
                } else {
                    builder.append(res.getString(R.string.error_his_nickname_invalid));
                }
                break;

            // 生年月日
            case ValidateCode.BIRTHDAY_EMPTY :
                if (isMy) {
                    // The date, time, place, gender and blood cases below each choose between a my
                    // and a his resource in the same way.
                    builder.append(res.getString(R.string.error_my_birth_date_empty));
                } else {
                    builder.append(res.getString(R.string.error_his_birth_date_empty));
                }
                break;

            // 生まれた時刻
            case ValidateCode.BIRTHTIME_EMPTY :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_birth_time_empty));
                } else {
                    builder.append(res.getString(R.string.error_his_birth_time_empty));
                }
                break;

            // 生まれた場所
            case ValidateCode.BIRTHPLACE_EMPTY :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_birth_place_empty));
                } else {
                    builder.append(res.getString(R.string.error_his_birth_place_empty));
                }
                break;

            // 性別
            case ValidateCode.SEX_NOT_SELECTED :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_gender_empty));
                } else {
                    builder.append(res.getString(R.string.error_his_gender_empty));
                }
                break;

            // 血液型
            case ValidateCode.BLOOD_TYPE_EMPTY :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_blood_empty));
                } else {
                    builder.append(res.getString(R.string.error_his_blood_empty));
                }
                break;

            // トラブル
            case ValidateCode.TROUBLE_EMPTY :
                // The only case that ignores isMy: one message serves both sides.
                builder.append(res.getString(R.string.error_trouble_empty));
                break;

            // 漢字（姓）：空の場合
            case ValidateCode.LAST_NAME_KANJI_EMPTY :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_last_name_empty_kanji));
                } else {
                    builder.append(res.getString(R.string.error_his_last_name_empty_kanji));
                }
                break;

            // 漢字（姓）：文字数超過
            case ValidateCode.LAST_NAME_KANJI_OVER :
                // Here the suffix is appended in both branches; the length cases after this one
                // append it once, after the if, with the same result.
                if (isMy) {
                    builder.append(res.getString(R.string.self_max_sei_kanji));
                    builder.append(res.getString(R.string.error_last_name_over_kanji));
                } else {
                    builder.append(res.getString(R.string.partner_max_sei_kanji));
                    builder.append(res.getString(R.string.error_last_name_over_kanji));
                }
                break;

            // 漢字（姓）：文字数不足
            case ValidateCode.LAST_NAME_KANJI_LESS :
                // The side only changes the limit text; the suffix is shared and appended after
                // the branch.
                if (isMy) {
                    builder.append(res.getString(R.string.self_min_sei_kanji));
                } else {
                    builder.append(res.getString(R.string.partner_min_sei_kanji));
                }
                builder.append(res.getString(R.string.error_last_name_less_kanji));
                break;

            // 漢字（姓）：使用できない文字が使用されている
            case ValidateCode.LAST_NAME_KANJI_UNUSABLE_CHAR :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_last_name_invalid_kanji));
                } else {
                    builder.append(res.getString(R.string.error_his_last_name_invalid_kanji));
                }
                break;

            // カタカナ（姓）：空の場合
            case ValidateCode.LAST_NAME_KANA_EMPTY :
                // Kana cases mirror the kanji cases above, each with its own _kana resources.
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_last_name_empty_kana));
                } else {
                    builder.append(res.getString(R.string.error_his_last_name_empty_kana));
                }
                break;

            // カタカナ（姓）：文字数超過
            case ValidateCode.LAST_NAME_KANA_OVER :
                // Example: with isMy false the message is partner_max_sei_kana followed by
                // error_last_name_over_kana.
                if (isMy) {
                    builder.append(res.getString(R.string.self_max_sei_kana));
                } else {
                    builder.append(res.getString(R.string.partner_max_sei_kana));
                }
                builder.append(res.getString(R.string.error_last_name_over_kana));
                break;

            // カタカナ（姓）：文字数不足
            case ValidateCode.LAST_NAME_KANA_LESS :
                if (isMy) {
                    builder.append(res.getString(R.string.self_min_sei_kana));
                } else {
                    builder.append(res.getString(R.string.partner_min_sei_kana));
                }
                builder.append(res.getString(R.string.error_last_name_less_kana));
                break;

            // カタカナ（姓）：使用できない文字が使用されている
            case ValidateCode.LAST_NAME_KANA_UNUSABLE_CHAR :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_last_name_invalid_kana));
                } else {
                    builder.append(res.getString(R.string.error_his_last_name_invalid_kana));
                }
                break;

            // 漢字（名）：空の場合
            case ValidateCode.FIRST_NAME_KANJI_EMPTY :
                // Given-name cases repeat the surname layout, using mei instead of sei resources
                // for the limit texts.
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_first_name_empty_kanji));
                } else {
                    builder.append(res.getString(R.string.error_his_first_name_empty_kanji));
                }
                break;

            // 漢字（名）：文字数超過
            case ValidateCode.FIRST_NAME_KANJI_OVER :
                if (isMy) {
                    builder.append(res.getString(R.string.self_max_mei_kanji));
                } else {
                    builder.append(res.getString(R.string.partner_max_mei_kanji));
                }
                builder.append(res.getString(R.string.error_first_name_over_kanji));
                break;

            // 漢字（名）：文字数不足
            case ValidateCode.FIRST_NAME_KANJI_LESS :
                if (isMy) {
                    builder.append(res.getString(R.string.self_min_mei_kanji));
                } else {
                    builder.append(res.getString(R.string.partner_min_mei_kanji));
                }
                builder.append(res.getString(R.string.error_first_name_less_kanji));
                break;

            // 漢字（名）：使用できない文字が使用されている
            case ValidateCode.FIRST_NAME_KANJI_UNUSABLE_CHAR :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_first_name_invalid_kanji));
                } else {
                    builder.append(res.getString(R.string.error_his_first_name_invalid_kanji));
                }
                break;

            // カタカナ（名）：空の場合
            case ValidateCode.FIRST_NAME_KANA_EMPTY :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_first_name_empty_kana));
                } else {
                    builder.append(res.getString(R.string.error_his_first_name_empty_kana));
                }
                break;

            // カタカナ（名）：文字数超過
            case ValidateCode.FIRST_NAME_KANA_OVER :
                // The limit resource comes first and the shared suffix last, as in every length
                // case.
                if (isMy) {
                    builder.append(res.getString(R.string.self_max_mei_kana));
                } else {
                    builder.append(res.getString(R.string.partner_max_mei_kana));
                }
                builder.append(res.getString(R.string.error_first_name_over_kana));
                break;

            // カタカナ（名）：文字数不足
            case ValidateCode.FIRST_NAME_KANA_LESS :
                if (isMy) {
                    builder.append(res.getString(R.string.self_min_mei_kana));
                } else {
                    builder.append(res.getString(R.string.partner_min_mei_kana));
                }
                builder.append(res.getString(R.string.error_first_name_less_kana));
                break;

            // カタカナ（名）：使用できない文字が使用されている
            case ValidateCode.FIRST_NAME_KANA_UNUSABLE_CHAR :
                if (isMy) {
                    builder.append(res.getString(R.string.error_my_first_name_invalid_kana));
                } else {
                    builder.append(res.getString(R.string.error_his_first_name_invalid_kana));
                }
                break;

            // Unknown codes add nothing, so the method never throws for an unexpected code and
            // returns "" instead.
            default:
                break;
        }

        String message = builder.toString();
        // Logged on every call, including when the message is empty.
        DebugLogger.d(methodTag, "return message = " + message);

        return message;
    }
}
