/*
 * Validates the profile-entry text fields (nickname, and family and given name in kanji and in
 * kana) and reports the result as an int code from the nested ValidateCode table. Each public
 * validate method reads its length limits from string resources, choosing between separate self
 * and partner limits by isSelf. It then checks, in order, for an empty field, the upper limit, the
 * lower limit and finally the allowed characters, and returns on the first failure. The character
 * checks use private helpers that look up each char of the input in an allowed-character string,
 * also read from resources. Nothing is cached: every call reads and parses the resources again,
 * and the class keeps no state beyond constants.
 */
package jp.co.bravazo.android.fortune_app.util.validate;

import android.content.res.Resources;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;

/**
 * 入力値をvalidateするutilクラス.
 * 
 * <pre>
 * 字数制限と使用可能文字はリソースから読み込みます.
 * </pre>
 * 
 */
public class InputValidator {
    /**
     * Log tag; each public method appends its own name after a '#'.
     */
    private static final String TAG = InputValidator.class.getSimpleName();

    /**
     * Validateリザルトコード
     *
     * <pre>
     * 対象入力フィードごとにリザルトコードが割り振られています。
     * </pre>
     */
    public static final class ValidateCode {
        /** 成功 */
        public static final int SUCCESS = 1;

        //ニックネーム
        public static final int NICK_NAME_EMPTY = 10;             //ニックネーム 未入力
        /**
         * Each field uses a block of ten codes. The tens digit names the field and the units digit
         * the failure kind (0 empty, 1 over the limit, 2 under the limit, 3 unusable character),
         * so 41, for example, is given-name kanji too long.
         */
        public static final int NICK_NAME_OVER = 11;              //ニックネーム 字数が規定超過
        public static final int NICK_NAME_LESS = 12;              //ニックネーム 字数が規定未満
        public static final int NICK_NAME_UNUSABLE_CHAR = 13;     //ニックネーム 使用不可文字含む

        //姓（漢字)
        public static final int LAST_NAME_KANJI_EMPTY = 20;           //姓 漢字     未入力
        public static final int LAST_NAME_KANJI_OVER = 21;            //姓 漢字     字数が規定超過
        public static final int LAST_NAME_KANJI_LESS = 22;            //姓 漢字     字数が規定未満
        public static final int LAST_NAME_KANJI_UNUSABLE_CHAR = 23;   //姓 漢字     使用不可文字含む

        //姓（カナ)
        public static final int LAST_NAME_KANA_EMPTY = 30;            //姓 カナ     未入力
        public static final int LAST_NAME_KANA_OVER = 31;             //姓 カナ     字数が規定超過
        public static final int LAST_NAME_KANA_LESS = 32;             //姓 カナ     字数が規定未満
        public static final int LAST_NAME_KANA_UNUSABLE_CHAR = 33;    //姓 カナ     使用不可文字含む

        //名（漢字)
        public static final int FIRST_NAME_KANJI_EMPTY = 40;          //名 漢字     未入力
        public static final int FIRST_NAME_KANJI_OVER = 41;           //名 漢字     字数が規定超過
        public static final int FIRST_NAME_KANJI_LESS = 42;           //名 漢字     字数が規定未満
        public static final int FIRST_NAME_KANJI_UNUSABLE_CHAR = 43;  //名 漢字     使用不可文字含む

        //名（カナ)
        public static final int FIRST_NAME_KANA_EMPTY = 50;           //名 カナ     未入力
        public static final int FIRST_NAME_KANA_OVER = 51;            //名 カナ     字数が規定超過
        public static final int FIRST_NAME_KANA_LESS = 52;            //名 カナ     字数が規定未満
        public static final int FIRST_NAME_KANA_UNUSABLE_CHAR = 53;   //名 カナ     使用不可文字含む

        //共通
        public static final int BIRTHDAY_EMPTY = 60;      //生年月日
        public static final int BIRTHTIME_EMPTY = 70;     //生まれた時刻
        public static final int BIRTHPLACE_EMPTY = 80;    //生まれた場所
        public static final int SEX_NOT_SELECTED = 90;       //性別
        public static final int BLOOD_TYPE_EMPTY = 100;    //血液型
        public static final int TROUBLE_EMPTY = 110;      //今の悩み

    }

    /**
     * The private constructor keeps callers from creating instances; the class is used only
     * through its static methods.
     */
    private InputValidator(){}

    /**
     * ニックネームをvalidateする
     *
     * @param isSelf 本人かどうか(trueならself/falseなら相手)
     *
     * @return {@link ValidateCode}
     */
    public static int validateNickname(Resources res, String nickname, boolean isSelf){
        // Callers must pass a non-null string, because length() below dereferences it.
        DebugLogger.d(TAG + "#validateNickname", nickname);

        // Exactly one branch below overwrites both limits, so these initial zeros are never
        // compared.
        int maxNum = 0;
        int minNum = 0;

        //本人と相手で閾値を変更
        if(isSelf){
            // The limits are stored as string resources and parsed on every call; Integer.parseInt
            // throws NumberFormatException if a resource does not hold a plain integer.
            maxNum = Integer.parseInt(res.getString(R.string.self_max_nickname));
            minNum = Integer.parseInt(res.getString(R.string.self_min_nickname));
        }else{
            maxNum = Integer.parseInt(res.getString(R.string.partner_max_nickname));
            minNum = Integer.parseInt(res.getString(R.string.partner_min_nickname));
        }

        // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as two toward the limits.
        int inputLen = nickname.length();

        // Emptiness is tested before the minimum, so an empty field reports EMPTY rather than LESS
        // even when the minimum is above zero.
        if(inputLen == 0){
            return ValidateCode.NICK_NAME_EMPTY;
        }
        // Both bounds are inclusive. With a maximum of 10 and a minimum of 2, an input of 11 chars
        // gives OVER, 1 char gives LESS, and 2 to 10 chars go on to the character check.
        if(inputLen > maxNum){
            return ValidateCode.NICK_NAME_OVER;
        }
        if(minNum > inputLen){
            return ValidateCode.NICK_NAME_LESS;
        }

        // The character check runs only after the length checks pass, so the helper always
        // receives a non-empty string, which its first-character test relies on.
        if(!isValidNickanme(res, nickname)){
            return ValidateCode.NICK_NAME_UNUSABLE_CHAR;
        }else{
            return  ValidateCode.SUCCESS;
        }

    }



    /**
     * 姓(漢字)を入力した値でチェックをする
     * 
     * @param isSelf 本人かどうか(trueならself/falseなら相手)
     * 
     * @return {@link ValidateCode}
     */
    public static int validateLastNameKanji(Resources res, String lastNameKanji, boolean isSelf){
        DebugLogger.d(TAG + "#validateLastNameKanji", lastNameKanji);

        int maxNum = 0;
        int minNum = 0;

        //本人と相手で閾値を変更
        if(isSelf){
            // Family-name kanji limits come from the sei_kanji resources, with separate values for
            // self and partner.
            maxNum = Integer.parseInt(res.getString(R.string.self_max_sei_kanji));
            minNum = Integer.parseInt(res.getString(R.string.self_min_sei_kanji));
        }else{
            maxNum = Integer.parseInt(res.getString(R.string.partner_max_sei_kanji));
            minNum = Integer.parseInt(res.getString(R.string.partner_min_sei_kanji));
        }

        int inputLen = lastNameKanji.length();

        // Same order as validateNickname: empty, too long, too short, then characters; the first
        // failing check decides the code.
        if(inputLen == 0){
            return ValidateCode.LAST_NAME_KANJI_EMPTY;
        }
        if(inputLen > maxNum){
            return ValidateCode.LAST_NAME_KANJI_OVER;
        }
        if(minNum > inputLen){
            return ValidateCode.LAST_NAME_KANJI_LESS;
        }

        // The allowed set for kanji fields is the char_kanji resource plus char_extra, with no
        // restriction on the first character.
        if(!isValidKanji(res, lastNameKanji)){
            return ValidateCode.LAST_NAME_KANJI_UNUSABLE_CHAR;
        }else{
            return  ValidateCode.SUCCESS;
        }

    }

    /**
     * 姓(カナ)を入力した値でチェックをする
     * 
     * @param isSelf 本人かどうか(trueならself/falseなら相手)
     * 
     * @return {@link ValidateCode}
     */
    public static int validateLastNameKana(Resources res, String lastNameKana, boolean isSelf){
        DebugLogger.d(TAG + "#validateLastNameKana", lastNameKana);

        int maxNum = 0;
        int minNum = 0;

        //本人と相手で閾値を変更
        if(isSelf){
            // Family-name kana limits come from the sei_kana resources.
            maxNum = Integer.parseInt(res.getString(R.string.self_max_sei_kana));
            minNum = Integer.parseInt(res.getString(R.string.self_min_sei_kana));
        }else{
            maxNum = Integer.parseInt(res.getString(R.string.partner_max_sei_kana));
            minNum = Integer.parseInt(res.getString(R.string.partner_min_sei_kana));
        }

        int inputLen = lastNameKana.length();

        if(inputLen == 0){
            return ValidateCode.LAST_NAME_KANA_EMPTY;
        }
        if(inputLen > maxNum){
            return ValidateCode.LAST_NAME_KANA_OVER;
        }
        if(minNum > inputLen){
            return ValidateCode.LAST_NAME_KANA_LESS;
        }

        // Kana fields are checked against the char_kana resource through isValidHiragana, so the
        // accepted characters are exactly those that resource lists.
        if(!isValidHiragana(res, lastNameKana)){
            return ValidateCode.LAST_NAME_KANA_UNUSABLE_CHAR;
        }else{
            return  ValidateCode.SUCCESS;
        }

    }

    /**
     * 名(漢字)を入力した値でチェックをする
     * 
     * @param isSelf 本人かどうか(trueならself/falseなら相手)
     * 
     * @return {@link ValidateCode}
     */
    public static int validateFirstNameKanji(Resources res, String firstNameKanji, boolean isSelf){
        DebugLogger.d(TAG + "#validateFirstNameKanji", firstNameKanji);

        int maxNum = 0;
        int minNum = 0;

        //本人と相手で閾値を変更
        if(isSelf){
            // Given-name kanji limits use the mei_kanji resources; otherwise the method mirrors
            // validateLastNameKanji.
            maxNum = Integer.parseInt(res.getString(R.string.self_max_mei_kanji));
            minNum = Integer.parseInt(res.getString(R.string.self_min_mei_kanji));
        }else{
            maxNum = Integer.parseInt(res.getString(R.string.partner_max_mei_kanji));
            minNum = Integer.parseInt(res.getString(R.string.partner_min_mei_kanji));
        }

        int inputLen = firstNameKanji.length();

        if(inputLen == 0){
            return ValidateCode.FIRST_NAME_KANJI_EMPTY;
        }
        if(inputLen > maxNum){
            return ValidateCode.FIRST_NAME_KANJI_OVER;
        }
        if(minNum > inputLen){
            return ValidateCode.FIRST_NAME_KANJI_LESS;
        }

        if(!isValidKanji(res, firstNameKanji)){
            return ValidateCode.FIRST_NAME_KANJI_UNUSABLE_CHAR;
        }else{
            return  ValidateCode.SUCCESS;
        }
    }

    /**
     *  名(カナ)を入力した値でチェックをする
     * 
     * @param isSelf 本人かどうか(trueならself/falseなら相手)
     * 
     * @return {@link ValidateCode}
     */
    public static int validateFirstNameKana(Resources res, String firstNameKana, boolean isSelf){
        DebugLogger.d(TAG + "#validateFirstNameKana", firstNameKana);

        int maxNum = 0;
        int minNum = 0;

        //本人と相手で閾値を変更
        if(isSelf){
            // Given-name kana limits use the mei_kana resources; otherwise the method mirrors
            // validateLastNameKana.
            maxNum = Integer.parseInt(res.getString(R.string.self_max_mei_kana));
            minNum = Integer.parseInt(res.getString(R.string.self_min_mei_kana));
        }else{
            maxNum = Integer.parseInt(res.getString(R.string.partner_max_mei_kana));
            minNum = Integer.parseInt(res.getString(R.string.partner_min_mei_kana));
        }

        int inputLen = firstNameKana.length();

        if(inputLen == 0){
            return ValidateCode.FIRST_NAME_KANA_EMPTY;
        }
        if(inputLen > maxNum){
            return ValidateCode.FIRST_NAME_KANA_OVER;
        }
        if(minNum > inputLen){
            return ValidateCode.FIRST_NAME_KANA_LESS;
        }

        if(!isValidHiragana(res, firstNameKana)){
            return ValidateCode.FIRST_NAME_KANA_UNUSABLE_CHAR;
        }else{
            return  ValidateCode.SUCCESS;
        }
    }

    /**
     * 漢字チェック.漢字+追加文字のみ入力可
     * 
     * @param res リソース
     * @param input 入力値
     * @return 使用可能文字のみならtrue
     */
    private static boolean isValidKanji(Resources res, String input){

        // The allowed set is the two resource strings joined together. Membership is tested with
        // indexOf for each char, so a check costs up to the input length times the set length.
        String kanjiArr = res.getString(R.string.char_kanji) + res.getString(R.string.char_extra);
        int len = input.length();
        
        //ループして漢字+追加文字のいずれでもなかった場合エラー
        for(int i = 0; i < len; i++){
            char c = input.charAt(i);
            // Returns false on the first char not found. A surrogate pair is checked as two
            // separate chars, so both halves must appear in the set. An empty input returns true
            // because the loop never runs.
            if(kanjiArr.indexOf(c) == -1){
              return false;
            }
        }
        return true;
    }

    /**
     * ニックネームチェック.使用可能文字+追加文字のみ入力可.先頭に追加文字は不可
     * 
     * @param res リソース
     * @param input 入力値
     * @return 使用可能文字のみならtrue
     */
    private static boolean isValidNickanme(Resources res, String input){

        // char_extra is read separately because it is allowed anywhere except the first position.
        String extraArr = res.getString(R.string.char_extra);
        String charArr = res.getString(R.string.char_nickname) + extraArr;
        int len = input.length();

        // charAt(0) needs a non-empty input, which validateNickname guarantees by returning
        // NICK_NAME_EMPTY first. A string that starts with a char_extra character is rejected,
        // even though the same character is accepted later in the string.
        if(extraArr.indexOf(input.charAt(0)) != -1){
          return false;
        }

        //ループしていずれにも存在しない文字があったらエラー
        for(int i = 0; i < len; i++){
            char c = input.charAt(i);
            if(charArr.indexOf(c) == -1){
              return false;
            }
        }
        return true;

    }

    /**
     * ひらがなチェック.
     * 
     * @param res リソース
     * @param input 入力値
     * @return 使用可能文字のみならtrue
     */
    private static boolean isValidHiragana(Resources res, String input){

        // Only char_kana is allowed here. char_extra is not added, unlike in the kanji and
        // nickname checks, so extra characters are rejected in kana fields.
        String kanaArr = res.getString(R.string.char_kana);
        int len = input.length();
        
        //ループしてかな以外の文字があったらエラー
        for(int i = 0; i < len; i++){
            char c = input.charAt(i);
            if(kanaArr.indexOf(c) == -1){
                return false;
            }
        }
        return true;
    }

}
