/*
 * Gathers the JSON key names shared by the beans in this package, so parsing code refers to one
 * spelling of each key.
 */
package jp.co.bravazo.android.fortune_app.json;

public class JsonKeyConstants {

    /**
     * The private constructor keeps the class from being instantiated, since it only holds static
     * constants.
     */
    private JsonKeyConstants() {
    }

    public static final String JSON_KEY_STATUS = "status";
    public static final String JSON_KEY_CONTENTS = "contents";
    public static final String JSON_KEY_INFO = "info";
    public static final String JSON_KEY_DOLLAR_ID = "$id";
    public static final String JSON_KEY_UNDER_ID = "_id";
    public static final String JSON_KEY_TOKEN = "token";
    public static final String JSON_KEY_VERSION = "version";
}
