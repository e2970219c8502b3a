/*
 * Builds the list of Menu objects either from a given JSON object or from the locally saved
 * menus.json, then offers filtered views over that list. Both constructors create the list first,
 * so a null object, a missing file or unparsable text leaves an empty list and version 0 instead
 * of null. Each filter call returns a new list that shares the same Menu instances, and
 * getMenuFromCode looks up one menu by its code.
 */
package jp.co.bravazo.android.fortune_app.json.menu;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.JsonUtility;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuJsonBean {
    private static final String TAG = MenuJsonBean.class.getSimpleName();
    private int version;
    private List<Menu> menus;

    /**
     * コンストラクタ
     *
     * @param jsonObject 解析するJSONObject
     */
    public MenuJsonBean(JSONObject jsonObject) {
        final String cTag = TAG + "#Constructor";
        // Created before the null check, so getMenus and the filters never receive a null list.
        this.menus = new ArrayList<>();

        if (jsonObject == null) {
            Log.e(cTag, "JSONObject is null");
            return;
        }

        JSONObject info = JsonUtility.getJSONObject(jsonObject, "info");
        if (info != null) {
            // The version comes from info.version and stays 0 when "info" is absent.
            this.version = JsonUtility.getInt(info, "version", 0);
        }
        JSONArray menus = JsonUtility.getJSONArray(jsonObject, "menus");
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = JsonUtility.getJSONObject(menus, i);
            // Menus keep the array's order; nothing here sorts them by their order field.
            this.menus.add(new Menu(menu));
        }
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public MenuJsonBean(Context context) {
        final String cTag = TAG + "#Constructor";
        this.menus = new ArrayList<>();

        // ローカルのメニューデータを読み込む
        String json = Utility.loadLocalData(context, "menus.json");
        if (StringUtility.isNullOrEmpty(json)) {
            Log.e(cTag, "menus.json がローカルに保存されていません");
            return;
        }

        JSONObject jsonObject = JsonUtility.createJSONObject(json);
        if (jsonObject == null) {
            Log.e(cTag, "JSONObjectの生成に失敗しました");
            return;
        }

        JSONObject info = JsonUtility.getJSONObject(jsonObject, "info");
        if (info != null) {
            this.version = JsonUtility.getInt(info, "version", 0);
        }
        JSONArray menus = JsonUtility.getJSONArray(jsonObject, "menus");
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = JsonUtility.getJSONObject(menus, i);
            this.menus.add(new Menu(menu));
        }
    }

    /**
     * ゲッター
     */
    public int getVersion() {
        return version;
    }

    public List<Menu> getMenus() {
        return menus;
    }

    /**
     * メニュー表示用のリストを返す
     */
    public List<Menu> getShowMenuList() {
        final String cTag = TAG + "#getShowMenuList";
        List<Menu> showMenuList = new ArrayList<Menu>();
        for (int i = 0, size = menus.size(); i < size; i++) {
            DebugLogger.d(cTag, StringUtility.append("menu check : ", menus.get(i).getPrice()));
            // Requires isShowList and a nonzero price, so a menu with a missing price (-1) is
            // included and one with an explicit 0 is excluded.
            if (menus.get(i).isShowList() && menus.get(i).getPrice() != 0) {
                showMenuList.add(menus.get(i));
                DebugLogger.d(cTag, StringUtility.append("menu 追加 : ", menus.get(i).getPrice()));
            }
        }
        return showMenuList;
    }

    /**
     * 恋愛運のリストを返す
     */
    public List<Menu> getMenuListRenai() {
        List<Menu> renaiMenuList = new ArrayList<Menu>();
        for (int i = 0, size = menus.size(); i < size; i++) {
            // Matching is a substring test, so a category such as "renai_aisyo" appears both here
            // and in getMenuListAisyo.
            if (menus.get(i).isShowList() && menus.get(i).getCategory().contains("renai")) {
                renaiMenuList.add(menus.get(i));
            }
        }
        return renaiMenuList;
    }

    /**
     * 相性占いのリストを返す
     */
    public List<Menu> getMenuListAisyo() {
        List<Menu> aisyouMenuList = new ArrayList<Menu>();
        for (int i = 0, size = menus.size(); i < size; i++) {
            if (menus.get(i).isShowList() && menus.get(i).getCategory().contains("aisyo")) {
                aisyouMenuList.add(menus.get(i));
            }
        }
        return aisyouMenuList;
    }

    /**
     * 人生占いのリストを返す
     */
    public List<Menu> getMenuListJinsei() {
        List<Menu> jinseiMenuList = new ArrayList<Menu>();
        for (int i = 0; i < menus.size(); i++) {
            if (menus.get(i).isShowList() && menus.get(i).getCategory().contains("jinsei")) {
                jinseiMenuList.add(menus.get(i));
            }
        }
        return jinseiMenuList;
    }

    /**
     * メニューのコードからメニューを取得
     * 見つからない場合は空のMenuを返す
     */
    public Menu getMenuFromCode(String menuCode) {
        // A null or empty code returns null, while a non-empty code with no match returns a fresh
        // Menu whose fields are all null or zero, so callers must handle both results.
        if (menuCode == null || menuCode.equals("")) {
            return null;
        }
        Menu targetMenu = new Menu();
        for (int i = 0; i < menus.size(); i++) {
            // The first menu with an equal code wins, so later duplicates are never returned.
            if (menus.get(i).getCode() != null && menus.get(i).getCode().equals(menuCode)) {
                targetMenu = menus.get(i);
                break;
            }
        }
        return targetMenu;
    }
}
