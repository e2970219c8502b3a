/*
 * Converts one result entry into a display-ready title, a text, a sort order and an optional
 * destiny-date label built from separate year, month and day members.
 */
package jp.co.bravazo.android.fortune_app.json.fortuneresult;

import jp.co.bravazo.android.fortune_app.util.JsonUtility;

import org.json.JSONObject;

public class FortuneResultItem {
    // 定数
    private static final String TAG = FortuneResultItem.class.getSimpleName();

    // フィールド
    private String title = "";
    private String text = "";
    private int order = 0;
    private String destinyDate = ""; // 運命の日

    /**
     * コンストラクタ
     *
     * @param jsonObject 解析するJSONObject
     */
    public FortuneResultItem(JSONObject jsonObject) {
        // Turns each "<br>" into a newline and drops carriage returns, so "a<br>b\r" becomes
        // "a\nb".
        this.text = JsonUtility.getString(jsonObject, "text", "").replaceAll("<br>", "\n").replaceAll("\r", "");
        this.title = JsonUtility.getString(jsonObject, "title", "");
        // Defaults to 9999 when "index" is missing.
        this.order = JsonUtility.getInt(jsonObject, "index", 9999);

        // 年月日のうち存在するものから運命の日を組み立てる
        StringBuilder builder = new StringBuilder();
        // isNull is true both for a missing key and for JSON null, so only present parts are
        // appended; MM "5" and DD "3" alone give "5月3日頃".
        if (!jsonObject.isNull("YYYY")) {
            String year = JsonUtility.getString(jsonObject, "YYYY", "");
            builder.append(year).append("年");
        }
        if (!jsonObject.isNull("MM")) {
            String month = JsonUtility.getString(jsonObject, "MM", "");
            builder.append(month).append("月");
        }
        if (!jsonObject.isNull("DD")) {
            String day = JsonUtility.getString(jsonObject, "DD", "");
            builder.append(day).append("日");
        }

        // 表示する値が存在する場合にのみ値を設定
        if (!"".equals(builder.toString())) {
            // The suffix is added only when at least one part was appended; otherwise destinyDate
            // keeps its empty-string initial value.
            builder.append("頃");
            this.destinyDate = builder.toString();
        }
    }

    // getter

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getOrder() {
        return order;
    }

    public String getDestinyDate() {
        return destinyDate;
    }
}
