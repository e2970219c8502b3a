/*
 * Holds the raw date, time and seconds strings of a reading's transit section and splits the date
 * and time into parts for FortuneResult.getFortuneDateStr. The split methods check only the string
 * length, not whether the characters are digits, and any unexpected length yields an empty array.
 */
package jp.co.bravazo.android.fortune_app.json.fortuneresult;

import jp.co.bravazo.android.fortune_app.util.JsonUtility;

import org.json.JSONObject;

public class FortuneResultTransit {
    // 定数
    private static final String TAG = FortuneResultTransit.class.getSimpleName();

    // フィールド
    private String hdate; // 鑑定日(yyyymmdd)
    private String htime; // 鑑定時刻(hhmm)
    private String hsec;

    /**
     * コンストラクタ
     *
     * @param jsonObject 解析するJSONObject
     */
    public FortuneResultTransit(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Missing members become empty strings, which the split methods treat as the wrong
            // length and answer with an empty array.
            this.hdate = JsonUtility.getString(jsonObject, "hdate", "");
            this.htime = JsonUtility.getString(jsonObject, "htime", "");
            this.hsec = JsonUtility.getString(jsonObject, "hsec", "");
        }
    }

    // getter

    public String getHdate() {
        return hdate;
    }

    public String getHtime() {
        return htime;
    }

    public String getHsec() {
        return hsec;
    }

    /**
     * 鑑定日を年, 月, 日ごとに分割して返す、8桁でない場合は空の配列を返す
     */
    public String[] splitHdate() {
        // Example: "12345678" gives ["1234", "56", "78"]; any other length, including the empty
        // string, gives an empty array.
        if (hdate.length() == 8) {
            return new String[]{
                    hdate.substring(0, 4), hdate.substring(4, 6), hdate.substring(6)
            };
        } else {
            return new String[0];
        }
    }

    /**
     * 鑑定時刻を時, 分ごとに分割して返す, 4桁でない場合は空の配列を返す
     */
    public String[] splitHtime() {
        // Example: "0930" gives ["09", "30"]; a three-character value such as "930" gives an empty
        // array.
        if (htime.length() == 4) {
            return new String[]{
                    htime.substring(0, 2), htime.substring(2)
            };
        } else {
            return new String[0];
        }
    }

    @Override
    public String toString() {
        return "FortuneResultTransit{" +
                "hdate='" + hdate + '\'' +
                ", htime='" + htime + '\'' +
                ", hsec='" + hsec + '\'' +
                '}';
    }
}
