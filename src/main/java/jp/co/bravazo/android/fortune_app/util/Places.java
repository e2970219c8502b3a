/*
 * Converts between prefecture names and two-digit area codes by keeping two parallel arrays of 47
 * entries, where position i in one matches position i in the other. Index lookups read an array
 * directly. Name or code lookups first find the position in the ArrayList copy of the other array,
 * then read the matching array. The codes are not consecutive (01–07, 11–18, 21–25 and so on), so
 * a code's position differs from its numeric value.
 */
package jp.co.bravazo.android.fortune_app.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 地域情報詳細<br>
 * <br>
 * 占い地域関係に数字と文字での相互変換ができるようにするクラス。<br>
 */
public class Places {

    // <p/>全国の都道府県名。（IDと対応）<br>
    private final static String[] nameList = {
        "北海道"
        , "青森県"
        , "岩手県"
        , "宮城県"
        , "秋田県"
        , "山形県"
        , "福島県"
        , "茨城県"
        , "栃木県"
        , "群馬県"
        , "埼玉県"
        , "千葉県"
        , "東京都"
        , "神奈川県"
        , "山梨県"
        , "新潟県"
        , "長野県"
        , "富山県"
        , "石川県"
        , "福井県"
        , "岐阜県"
        , "静岡県"
        , "愛知県"
        , "三重県"
        , "滋賀県"
        , "京都府"
        , "大阪府"
        , "兵庫県"
        , "奈良県"
        , "和歌山県"
        , "鳥取県"
        , "島根県"
        , "岡山県"
        , "広島県"
        , "山口県"
        , "徳島県"
        , "香川県"
        , "愛媛県"
        , "高知県"
        , "福岡県"
        , "佐賀県"
        , "長崎県"
        , "熊本県"
        , "大分県"
        , "宮崎県"
        , "鹿児島県"
        , "沖縄県"
    };
    /**
     * List copy used only for indexOf. Callers that change the returned array or list change what
     * later lookups see.
     */
    private final static ArrayList<String> nameArrayList = new ArrayList<String>(Arrays.asList(nameList));
    
    // 全国の都道府県ID
    private final static String[] numberList = {
        "01", "02", "03", "04", "05", "06", "07",
        "11", "12", "13", "14", "15", "16", "17",
        "18", "21", "22", "23", "24", "25", "31",
        "32", "33", "34", "41", "42", "43", "44",
        "45", "46", "51", "52", "53", "54", "55",
        "61", "62", "63", "64", "71", "72", "73",
        "74", "75", "76", "77", "81"
    };
    private final static ArrayList<String> numberArrayList = new ArrayList<String>(Arrays.asList(numberList));
    
    /**
     *  コンストラクタ.
     */
    private Places() {
        
    }
    
    /**
     * nameListを返す.
     * @return String
     */
    public static String[] getNameList() {
        return nameList;
    }
    /**
     * numberListを返す.
     * @return String
     */
    public static String[] getNumberList() {
        return numberList;
    }
    /**
     *  nameArrayListを返す.<br>
     * 一応作っておく。
     * @return nameArrayList
     */
    public static ArrayList<String> getNameArrayList() {
        return nameArrayList;
    }
    /**
     *  numberArrayListを返す.<br>
     * 一応作っておく。
     * @return numberArrayList
     */
    public static ArrayList<String> getNumberArrayList() {
        return numberArrayList;
    }
    /**
     * indexの値から文字列に変換.
     * @param index 非重複
     * @return String
     */
    public static String getNameByIndex(int index) {
        // The index must be 0..46, or an ArrayIndexOutOfBoundsException is thrown.
        return nameList[index];
    }
    /**
     * 数値から文字列に変換.
     * @param number 非重複
     * @return String
     */
    public static String getNameByNumber(String number) {
        // Example: "16" is at position 12, giving 東京都. An unknown code, or one without its leading
        // zero such as "1", gives position -1 and throws ArrayIndexOutOfBoundsException.
        return nameList[numberArrayList.indexOf(number)];
    }
    /**
     * indexの値から数値に変換.
     * @param index 非重複
     * @return String
     */
    public static String getNumberByIndex(int index) {
        // Example: index 7 gives "11", not "08", because the codes skip values.
        return numberList[index];
    }
    /**
     * 文字列から数値に変換.
     * @param str 非重複
     * @return String
     */
    public static String getNumberByName(String str) {
        // The name must match exactly, including its 都, 府 or 県 suffix. Example: 大阪府 is at position
        // 26, giving "43". Any other string throws at position -1.
        return numberList[nameArrayList.indexOf(str)];
    }
}
