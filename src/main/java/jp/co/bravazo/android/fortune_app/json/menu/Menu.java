/*
 * Models one purchasable fortune menu parsed from a server menu object, including its
 * fortune_items as FortuneItem entries and an optional options object. The no-argument constructor
 * leaves every field null, 0 or false, and MenuJsonBean.getMenuFromCode returns such a menu when
 * no code matches. requestServiceId derives the identifier sent to the server from purchaseCode.
 */
package jp.co.bravazo.android.fortune_app.json.menu;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.JsonUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class Menu {
    private static final String TAG = Menu.class.getSimpleName();
    private String code = null;
    private String title = null;
    private String introduction = null;
    private String category = null; //カテゴリー
    private String purchaseCode = null; //課金用コード
    /**
     * -1 when "price" is missing; MenuJsonBean.getShowMenuList excludes only 0, so -1 still passes
     * that filter.
     */
    private int price; //値段
    private int people = 0; //鑑定人数
    private String releaseDate = null;
    private String closeDate = null;
    private int order = 0;
    private String version = null;
    private String corner = null;
    private JSONObject options = null;
    private boolean isShowList = false;
    /**
     * Null on a Menu built with the no-argument constructor; otherwise a list that is empty when
     * fortune_items holds no usable objects.
     */
    private List<FortuneItem> menuItem = null;

    /**
     * デフォルトコンストラクタ
     */
    public Menu() {
    }

    public Menu(JSONObject jsonObject) {
        menuItem = new ArrayList<>();
        JSONArray fortune_items = JsonUtility.getJSONArray(jsonObject, "fortune_items");
        // Elements that are not objects yield null and are skipped, so menuItem can be shorter
        // than the array.
        for (int i = 0; i < fortune_items.length(); i++) {
            JSONObject item = JsonUtility.getJSONObject(fortune_items, i);
            if (item != null) {
                menuItem.add(new FortuneItem(item));
            }
        }

        // The menu code is "_id" read as a plain string, unlike FortuneResult, which reads
        // _id.$id.
        this.code = JsonUtility.getString(jsonObject, "_id", "");
        this.closeDate = JsonUtility.getString(jsonObject, "close_date", "");
        this.isShowList = JsonUtility.getBoolean(jsonObject, "is_show_list", false);
        this.category = JsonUtility.getString(jsonObject, "menu_category", "");
        this.introduction = JsonUtility.getString(jsonObject, "introduction", "");
        this.corner = JsonUtility.getString(jsonObject, "menu_corner", "");

        // optionsがJSONObjectの場合のみ設定する
        Object optionsObj = JsonUtility.get(jsonObject, "options");
        // Only an object value is stored; an array, a missing key or any other type leaves options
        // null.
        if (optionsObj != null && optionsObj instanceof JSONArray) {
            // 値が無い場合"options": [ ]
        } else if (optionsObj != null && optionsObj instanceof JSONObject) {
            // 値が有る場合"options": {}
            this.options = (JSONObject) optionsObj;
        }

        // When a key is missing, price becomes -1, order 9999 and people 1.
        this.price = JsonUtility.getInt(jsonObject, "price", -1);
        this.order = JsonUtility.getInt(jsonObject, "order", 9999);
        this.people = JsonUtility.getInt(jsonObject, "people", 1);
        this.purchaseCode = JsonUtility.getString(jsonObject, "purchase_code", "");
        this.releaseDate = JsonUtility.getString(jsonObject, "release_date", "");
        this.title = JsonUtility.getString(jsonObject, "title", "");
        this.version = JsonUtility.getString(jsonObject, "version", "");
    }

    /**
     * サーバーリクエスト用のpurchaseIdを返す
     */
    public String requestServiceId(Resources resources) {
        final String cTag = TAG + "#requestServiceId";
        String serviceId = this.purchaseCode;

        // String.split drops trailing empty parts, so "abc_" yields one part and is returned
        // unchanged. "abc_100" becomes "babylonia_abc_100". "ipba_100", "xipbay_1" (the check is a
        // substring test), "babylonia_x_1" and any code without an underscore stay as they are.
        String[] splits = this.purchaseCode.split("_");
        if (splits.length > 1) {
            if (!splits[0].contains("ipba") && !splits[0].contains("babylonia")) {
                serviceId = "babylonia" + "_" + this.purchaseCode;
            }
        }
        Log.d(cTag, "requestServiceId : " + this.purchaseCode);
        return serviceId;
    }


    @Override
    public String toString() {
        return "Menu{" +
                "code='" + code + '\'' +
                ", title='" + title + '\'' +
                ", introduction='" + introduction + '\'' +
                ", category='" + category + '\'' +
                ", purchaseCode='" + purchaseCode + '\'' +
                ", price=" + price +
                ", people=" + people +
                ", releaseDate='" + releaseDate + '\'' +
                ", closeDate='" + closeDate + '\'' +
                ", order=" + order +
                ", version='" + version + '\'' +
                ", corner='" + corner + '\'' +
                ", options=" + options +
                ", isShowList=" + isShowList +
                ", menuItem=" + menuItem +
                '}';
    }


    //ゲッター

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getCategory() {
        return category;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    public int getPrice() {
        return price;
    }

    public int getPeople() {
        return people;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getCloseDate() {
        return closeDate;
    }

    public int getOrder() {
        return order;
    }

    public String getVersion() {
        return version;
    }

    public String getCorner() {
        return corner;
    }

    public JSONObject getOptions() {
        return options;
    }

    public boolean isShowList() {
        return isShowList;
    }

    public List<FortuneItem> getMenuItem() {
        return menuItem;
    }
}
