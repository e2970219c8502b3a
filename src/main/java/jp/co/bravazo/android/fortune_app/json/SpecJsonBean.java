/*
 * Reads one app specification record from the "ResultData" object nested in a server JSON response
 * and keeps each of its fifteen values as a string. All parsing happens once in the constructor;
 * after that the getters and setters only read or replace single fields. Flags, dates, versions
 * and ids are all stored exactly as received text, with no conversion to numbers, booleans or
 * dates. As a result, comparing or ordering them is left to the caller.
 */
package jp.co.bravazo.android.fortune_app.json;

import jp.co.bravazo.android.fortune_app.util.JsonUtility;

import org.json.JSONObject;

public class SpecJsonBean {

    private static final String JSON_KEY_RESULT_DATA = "ResultData";

    private String m_prefix;
    private String delivering_flag;
    private String app_package;
    private String created_at;
    private String iphone_url_scheme;
    private String device_type;
    private String app_name;
    private String latest_version;
    private String updated_at;
    private String iphone_store_id;
    private String ga_id;
    private String id;
    private String delete_flag;
    private String discount_apps;
    private String menulist_updated_at;

    /**
     * The outer object passed in is expected to wrap the record under "ResultData" rather than be
     * the record itself. Passing the inner object directly finds no such key, so every field stays
     * null.
     */
    public SpecJsonBean(JSONObject jsonObject) {
        // JsonUtility is given the key and returns the nested object, and the null check that
        // follows shows null is how the missing case arrives here.
        JSONObject obj = JsonUtility.getJSONObject(jsonObject, JSON_KEY_RESULT_DATA);
        // When "ResultData" is absent, the whole block is skipped and every field stays null
        // rather than "". Callers must therefore handle null as well as the empty default.
        if (obj != null) {
            // Each JSON key has the same spelling as its field, and a key missing from the record
            // yields "" instead of null. For example, a record without "ga_id" leaves ga_id equal
            // to "" while the other fields are read normally.
            this.m_prefix = JsonUtility.getString(obj, "m_prefix", "");
            this.delivering_flag = JsonUtility.getString(obj, "delivering_flag", "");
            this.app_package = JsonUtility.getString(obj, "app_package", "");
            this.created_at = JsonUtility.getString(obj, "created_at", "");
            this.iphone_url_scheme = JsonUtility.getString(obj, "iphone_url_scheme", "");
            this.device_type = JsonUtility.getString(obj, "device_type", "");
            this.app_name = JsonUtility.getString(obj, "app_name", "");
            this.latest_version = JsonUtility.getString(obj, "latest_version", "");
            this.updated_at = JsonUtility.getString(obj, "updated_at", "");
            this.iphone_store_id = JsonUtility.getString(obj, "iphone_store_id", "");
            this.ga_id = JsonUtility.getString(obj, "ga_id", "");
            this.id = JsonUtility.getString(obj, "id", "");
            this.delete_flag = JsonUtility.getString(obj, "delete_flag", "");
            this.discount_apps = JsonUtility.getString(obj, "discount_apps", "");
            this.menulist_updated_at = JsonUtility.getString(obj, "menulist_updated_at", "");
        }
    }

    /**
     * The accessors keep the underscore spelling of the JSON keys, so renaming a key means
     * renaming its field, its accessors and its constructor line together.
     */
    public String getM_prefix() {
        return m_prefix;
    }

    public void setM_prefix(String m_prefix) {
        this.m_prefix = m_prefix;
    }

    public String getDelivering_flag() {
        return delivering_flag;
    }

    public void setDelivering_flag(String delivering_flag) {
        this.delivering_flag = delivering_flag;
    }

    public String getApp_package() {
        return app_package;
    }

    public void setApp_package(String app_package) {
        this.app_package = app_package;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getIphone_url_scheme() {
        return iphone_url_scheme;
    }

    public void setIphone_url_scheme(String iphone_url_scheme) {
        this.iphone_url_scheme = iphone_url_scheme;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public void setLatest_version(String latest_version) {
        this.latest_version = latest_version;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getIphone_store_id() {
        return iphone_store_id;
    }

    public void setIphone_store_id(String iphone_store_id) {
        this.iphone_store_id = iphone_store_id;
    }

    public String getGa_id() {
        return ga_id;
    }

    public void setGa_id(String ga_id) {
        this.ga_id = ga_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDelete_flag() {
        return delete_flag;
    }

    public void setDelete_flag(String delete_flag) {
        this.delete_flag = delete_flag;
    }

    public String getDiscount_apps() {
        return discount_apps;
    }

    public void setDiscount_apps(String discount_apps) {
        this.discount_apps = discount_apps;
    }

    public String getMenulist_updated_at() {
        return menulist_updated_at;
    }

    public void setMenulist_updated_at(String menulist_updated_at) {
        this.menulist_updated_at = menulist_updated_at;
    }

    /**
     * Lists all fifteen fields in the order they are declared, which makes a null field (no
     * "ResultData") easy to tell apart from an empty one (key absent).
     */
    @Override
    public String toString() {
        return "SpecJsonBean [m_prefix=" + m_prefix + ", delivering_flag="
                + delivering_flag + ", app_package=" + app_package
                + ", created_at=" + created_at + ", iphone_url_scheme="
                + iphone_url_scheme + ", device_type=" + device_type
                + ", app_name=" + app_name + ", latest_version="
                + latest_version + ", updated_at=" + updated_at
                + ", iphone_store_id=" + iphone_store_id + ", ga_id=" + ga_id
                + ", id=" + id + ", delete_flag=" + delete_flag
                + ", discount_apps=" + discount_apps + ", menulist_updated_at="
                + menulist_updated_at + "]";
    }
}
