package jp.co.bravazo.android.fortune_app.util;

import android.util.Log;

import androidx.core.util.Pair;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json関係の共通処理を随時集約する。
 */

public class JsonUtility {
    /** ログ用タグ */
    private static final String TAG = JsonUtility.class.getSimpleName(); 

    /**
     * コンストラクタ.
     */
    private JsonUtility() {
    }

    /**
     * Key・Valueリストから JSONObjectに変換.
     *
     *@param params keyvalueMap
     * @return JSONObject
     */
    public static JSONObject createJSONObject(List<Pair<String, String>> params){
        // A JSONException (e.g. a null key) ends the loop, so the pairs put before it remain and
        // the rest are dropped.
        JSONObject jsonObj = new JSONObject();
        try {
            for (Pair<String, String> pair : params) {
                jsonObj.put(pair.first, pair.second);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * JSON文字列をJSONoject形式で取得する
     * @param response JSON形式のStr
     * @return JSON Object
     */
    public static JSONObject createJSONObject(String response) {
        // Returns null when the text is not a JSON object.
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Json[key]がnull判定してからintで値を取得。
     * @param json jSon
     * @param key key値
     * @param defValue 失敗時のデフォルト値
     * @return Json[key]
     */
    public static int getInt(JSONObject json, String key, int defValue){
        int result = defValue;
        try {
            // isNull() is true both for a missing key and for JSON null, so either case yields
            // defValue. A value that cannot be coerced also yields defValue; "12" gives 12.
            if (!json.isNull(key)) {
                result = json.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Json[key]がnull判定してからStringで値を取得。
     * @param json jSon
     * @param key key値
     * @param defValue 失敗時のデフォルト値
     * @return Json[key]
     */
    public static String getString(JSONObject json, String key, String defValue){
    	String result = defValue;
        try {
            if (!json.isNull(key)) {
                result = json.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Json[key]がnull判定してからbooleanで値を取得。
     * @param json jSon
     * @param key key値
     * @param defValue 失敗時のデフォルト値
     * @return Json[key]
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defValue){
    	boolean result = defValue;
        try {
            if (!json.isNull(key)) {
                result = json.getBoolean(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Json[key]がnull判定してからObjectで値を取得。
     * @param json jSon
     * @param key key値
     * @return Json[key]
     */
    public static Object get(JSONObject json, String key){
        Object result = null;
        try {
            if (!json.isNull(key)) {
                // Returns null for a missing key or JSON null, never JSONObject.NULL.
                result = json.get(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Json[key]がnull判定してからjsonObjectで値を取得。
     * @param json jSon
     * @param key key値
     * @return Json[key]
     */
    public static JSONObject getJSONObject(JSONObject json, String key){
    	JSONObject result = null;
        try {
            if (!json.isNull(key)) {
                result = json.getJSONObject(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * JSONArray[index]をjsonObjectで取得。失敗時はnull。
     * @param json jSon
     * @param index index
     * @return json[index]
     */
    public static JSONObject getJSONObject(JSONArray json, int index){
    	JSONObject result = null;
        try {
        	// Returns null for an out-of-range index or a non-object element.
        	result = json.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Json[key]がnull判定してからJSONArrayで値を取得。null・失敗時は空のJSONArray。
     * @param json jSon
     * @param key key値
     * @return json[key]
     */
    public static JSONArray getJSONArray(JSONObject json, String key){
    	// Never returns null: a missing key, null or non-array value all give a new empty
    	// JSONArray.
    	JSONArray result = null;
        try {
            if (!json.isNull(key)) {
                result = json.getJSONArray(key);
            }else{
            	result = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = new JSONArray();
        }
        return result;
    }

    /**
     *  statusがOKだったら ture返却 エラーだったら false返却
     * @param jsonObject response
     * @return true or false
     */
    public static boolean isJsonStatusOk(JSONObject jsonObject){
        // A missing status gives "", so the comparison is null-safe and yields false. The match is
        // case-sensitive: "ok" is false.
        if (getString(jsonObject, "status", "").equals("OK")) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * JsonObjectにvalue文字列をputする。
     * @param jsonObject jsonObjectのインスタンス
     * @param key key文字列
     * @param value value文字列
     */
    public static void putValue(JSONObject jsonObject, String key, String value) {
        try {
            // With org.json on Android, a null value removes the key rather than storing null.
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG + "#putValue", "error : ", e);
        }
    }
    
    /**
     * JsonObjectにJSONArrayをputする。
     * @param jsonObject jsonObjectのインスタンス
     * @param key key文字列
     * @param value JSONArray
     */
    public static void putArrayValue(JSONObject jsonObject, String key, JSONArray value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG + "#putValue", "error : ", e);
        }
    }
    
    /**
     * JsonObjectにJsonObjectをputする。
     * @param jsonObject jsonObjectのインスタンス
     * @param key key文字列
     * @param value JSONObject
     */
    public static void putJsonObjValue(JSONObject jsonObject, String key, JSONObject value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG + "#putValue", "error : ", e);
        }
    }
    
}
