package jp.co.bravazo.android.fortune_app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品アイテムの情報。
 * Built from one JSON text of the store's details list (productId, price, ...).
 */
public class SkuDetails {

	private final String sku;
	/** ストア表記の価格 (例: "¥480") */
	private final String price;
	private final String json;

	/**
	 * @param json 商品情報のJSON文字列
	 * @throws JSONException json is not a JSON object
	 */
	SkuDetails(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		this.sku = obj.optString("productId");
		this.price = obj.optString("price");
		this.json = json;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails{json=" + json + "}";
	}
}
