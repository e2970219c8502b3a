/*
 * Wraps a single integer menu version read from a JSON object, and callers may overwrite it later
 * through the setter.
 */
package jp.co.bravazo.android.fortune_app.json;

import jp.co.bravazo.android.fortune_app.util.JsonUtility;

import org.json.JSONObject;

public class MenuVersionJsonBean {

    private static final String TAG = MenuVersionJsonBean.class.getSimpleName();

    private static final String KEY_VERSION = "version";

    private int version;

    public MenuVersionJsonBean(JSONObject jsonObject) {
        // The fallback of 0 is passed to JsonUtility for when the "version" key cannot be read, so
        // the bean is still built in that case.
        this.version = JsonUtility.getInt(jsonObject, KEY_VERSION, 0);
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
