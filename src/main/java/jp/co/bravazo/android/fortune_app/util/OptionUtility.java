package jp.co.bravazo.android.fortune_app.util;

import android.content.Context;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.model.option.Option;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Option設定を取得するクラス.
 */
public class OptionUtility {

    /** ログ用タグ */
    private static final String TAG = OptionUtility.class.getSimpleName(); 

	/**
	 * コンストラクタ. 
	 * デフォルトのconstructorをprivateとして宣言。
	 */
	private OptionUtility() {
        
    }

	/**
	 * デバイス固有のOption情報を取得
	 * @param context Context
	 * @return Option
	 */
    public static Option getOption(Context context) {
        // Returns null when the request fails or the response is not a valid Option JSON object,
        // so callers must null-check.
        Option option = null;
        // URLの生成
        StringBuilder urlSb = new StringBuilder();
        urlSb.append("https://");
        urlSb.append(context.getResources().getString(R.string.server_host));
        urlSb.append("/app/options.html");
        String url = urlSb.toString();
        List<Pair<String, String>> paramsList = new ArrayList<Pair<String, String>>();
        // device_type=android is passed to startHttpGet as a request parameter.
        paramsList.add(new Pair<String, String>("device_type", "android"));
        String response = ConnectionUtility.startHttpGet(url, paramsList);
        if (response == null) {
            return null;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
            option = new Option(obj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return option;
    }
}
