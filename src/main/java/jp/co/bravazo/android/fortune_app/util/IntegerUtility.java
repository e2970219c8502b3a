package jp.co.bravazo.android.fortune_app.util;

/**
 * 整数のユーティリティを提供する。
 */
public class IntegerUtility {

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private IntegerUtility() {

    }

    /**
     * 文字列を int に変換する。例外は投げない。
     *
     * @param str 変換する文字列
     * @return 変換した値。null や数値でない文字列の場合は 0
     */
    public static int parseInt(String str) {
        // Ordinary pushes carry no layout_type, so null must give 0 rather than throw.
        if (str == null) {
            return 0;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
