/*
 * Reads one element of a menu's fortune_items array into an id, a sort order and a title, which
 * default to 0, 0 and the empty string when the members are missing.
 */
package jp.co.bravazo.android.fortune_app.json.menu;

import jp.co.bravazo.android.fortune_app.util.JsonUtility;

import org.json.JSONObject;

public class FortuneItem {

    private static final String TAG = FortuneItem.class.getSimpleName();
    private int id = 0;
    private int order = 0;
    private String title = "";


    /**
     * コンストラクタ
     *
     * @param jsonObject 解析するJSONObject
     */
    public FortuneItem(JSONObject jsonObject) {
        // A missing id or order leaves the value at 0, so callers cannot tell an absent member
        // from an explicit 0.
        this.id = JsonUtility.getInt(jsonObject, "id", 0);
        this.order = JsonUtility.getInt(jsonObject, "order", 0);
        this.title = JsonUtility.getString(jsonObject, "title", "");
    }


    public int getId() {
        return this.id;
    }

    public int getOrder() {
        return this.order;
    }

    public String getTitle() {
        return this.title;
    }


    @Override
    public String toString() {
        return "FortuneItem{" +
                "id=" + id +
                ", order=" + order +
                ", title='" + title + '\'' +
                '}';
    }
}
