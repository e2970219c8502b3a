/*
 * Parses one fortune-reading result JSON object into fields: the raw JSON text, the two profiles,
 * the timestamps, and an ordered list of FortuneResultItem entries built from the "result" object.
 * An optional "transit" object becomes a FortuneResultTransit. getFortuneDateStr prefers the
 * transit's date and time strings and falls back to formatting insertDate when there is no transit
 * or its strings are malformed. All parsing happens once in the constructor, and the getters
 * return what it stored, so getResultItemList hands out the instance's own list.
 */
package jp.co.bravazo.android.fortune_app.json.fortuneresult;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.StringUtility;

import org.json.JSONObject;

public class FortuneResult {
    // 定数
    private static final String TAG = FortuneResult.class.getSimpleName();

    // フィールド
    private String uniqueId;
    private String menuId;
    private List<FortuneResultItem> resultItemList = new ArrayList<>();
    /**
     * The constructor always builds this, even when "i_profile" is absent, whereas yProfile stays
     * null unless "y_profile" exists.
     */
    private ProfileJsonBean iProfile = null;
    private ProfileJsonBean yProfile = null;
    private boolean hasPermission = false;
    /**
     * Seconds since the Unix epoch, read from insert_date.sec; 0 when that object is missing, in
     * which case the fallback date is the epoch start shifted by nine hours.
     */
    private int insertDate = 0;
    private int updateDate = 0;
    private String resultForJsonText = null;
    private JSONObject exItem = null;
    private FortuneResultTransit transit = null;

    /**
     * コンストラクタ
     *
     * @param jsonObject 解析するJSONObject
     */
    public FortuneResult(JSONObject jsonObject) {
        //結果のJSONテキスト
        this.resultForJsonText = jsonObject.toString();

        //unique_id
        JSONObject unique_id = JsonUtility.getJSONObject(jsonObject, "_id");
        // The id is nested as _id.$id; when "_id" is missing, uniqueId stays null rather than
        // becoming the empty string.
        if (unique_id != null) {
            this.uniqueId = JsonUtility.getString(unique_id, "$id", "");
        }
        //menu_id
        this.menuId = JsonUtility.getString(jsonObject, "menu_id", "");

        //Iプロファイルの処理
        this.iProfile = new ProfileJsonBean(JsonUtility.getJSONObject(jsonObject, "i_profile"));

        //yプロファイルの処理
        JSONObject y = JsonUtility.getJSONObject(jsonObject, "y_profile");
        if (y != null) {
            this.yProfile = new ProfileJsonBean(y);
        }

        //Boolのデータの取り出し
        this.hasPermission = JsonUtility.getBoolean(jsonObject, "has_permission", false);

        //インサートデートデータの取り出し
        JSONObject insertDate = JsonUtility.getJSONObject(jsonObject, "insert_date");
        // Timestamps arrive as objects with a "sec" member; a missing object leaves the field at
        // 0.
        if (insertDate != null) {
            this.insertDate = JsonUtility.getInt(insertDate, "sec", 0);
        }

        //アップデートデートデータの取り出し
        JSONObject updateDate = JsonUtility.getJSONObject(jsonObject, "update_date");
        if (updateDate != null) {
            this.updateDate = JsonUtility.getInt(updateDate, "sec", 0);
        }

        //結果の処理 (item1, item2, ... の順に取り出す)
        JSONObject result = JsonUtility.getJSONObject(jsonObject, "result");
        if (result != null) {
            // length() counts every key in "result", including ex_item, so keys item1..itemN are
            // probed for N keys and any missing one is skipped. Example: keys item1, item2 and
            // ex_item give N=3, item3 is not found, and two items are added.
            int resultLength = result.length();
            for (int i = 0; i < resultLength; i++) {
                JSONObject item = JsonUtility.getJSONObject(result, "item" + (i + 1));
                if (item != null) {
                    this.resultItemList.add(new FortuneResultItem(item));
                }
            }
            // ex_item is kept as a raw JSONObject and is not turned into a FortuneResultItem or
            // added to the item list.
            this.exItem = JsonUtility.getJSONObject(result, "ex_item");
        }
        JSONObject transit = JsonUtility.getJSONObject(jsonObject, "transit");
        if (transit != null) {
            this.transit = new FortuneResultTransit(transit);
        }
    }

    /**
     * 鑑定日を取得する
     *
     * @return 鑑定日
     */
    public String getFortuneDateStr() {
        String fortuneDate;
        final String cTag = TAG + "#getFortuneDateStr";
        if (transit != null) {
            DebugLogger.i(cTag, "transitから生成");
            // Each split returns either all of its parts or an empty array, so checking for length
            // 0 is enough before indexing hdate[0..2] and htime[0..1].
            String[] hdate = transit.splitHdate();
            String[] htime = transit.splitHtime();

            // 空の場合の処理
            if (hdate.length == 0 || htime.length == 0) {
                Log.w(cTag, "鑑定日が不正です");
                DebugLogger.w(cTag, transit.toString());
                fortuneDate = getFortuneDateForInsertDate();
            } else {
                // Example: hdate "12345678" and htime "0930" give "1234.56.78 09:30", the same
                // pattern that the insertDate fallback formats.
                fortuneDate = StringUtility.append(hdate[0], ".", hdate[1], ".", hdate[2], " ",
                        htime[0], ":", htime[1]);
            }
        } else {
            fortuneDate = getFortuneDateForInsertDate();
        }

        return fortuneDate;
    }

    /**
     * insertDateから鑑定日を取得
     *
     * @return 鑑定日
     */
    private String getFortuneDateForInsertDate() {
        Calendar cal = Calendar.getInstance();
        // Starts at the epoch at midnight in the device's default zone, adds insertDate seconds,
        // then adds a fixed nine hours; insertDate 3600 gives the epoch day at 10:00.
        cal.set(1970, Calendar.JANUARY, 1, 0, 0, 0); //1970/01/01 0:00:00
        cal.add(Calendar.SECOND, insertDate);
        cal.add(Calendar.HOUR_OF_DAY, 9); // 日本時間に変換
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        return sdf.format(cal.getTime());
    }

    // getter

    public String getUniqueId() {
        return uniqueId;
    }

    public String getMenuId() {
        return menuId;
    }

    public List<FortuneResultItem> getResultItemList() {
        return resultItemList;
    }

    public ProfileJsonBean getiProfile() {
        return iProfile;
    }

    public ProfileJsonBean getyProfile() {
        return yProfile;
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public int getInsertDate() {
        return insertDate;
    }

    public int getUpdateDate() {
        return updateDate;
    }

    public String getResultForJsonText() {
        return resultForJsonText;
    }

    public JSONObject getExItem() {
        return exItem;
    }

    public FortuneResultTransit getTransit() {
        return transit;
    }

    @Override
    public String toString() {
        return "Result{" +
                "uniqueId='" + uniqueId + '\'' +
                ", menuId='" + menuId + '\'' +
                ", resultItemList=" + resultItemList +
                ", iProfile=" + iProfile +
                ", yProfile=" + yProfile +
                ", hasPermission=" + hasPermission +
                ", insertDate=" + insertDate +
                ", updateDate=" + updateDate +
                ", resultForJsonText='" + resultForJsonText + '\'' +
                ", exItem='" + exItem + '\'' +
                '}';
    }
}
