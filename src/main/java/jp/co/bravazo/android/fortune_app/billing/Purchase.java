package jp.co.bravazo.android.fortune_app.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報。
 * Built from the purchase JSON the store returns (productId, purchaseToken, developerPayload, ...)
 * and its signature. The JSON and the signature are kept verbatim, because the receipt sent to the
 * server is made of them.
 */
public class Purchase {

	/** アイテム種別 (IabHelper.ITEM_TYPE_INAPP / ITEM_TYPE_SUBS) */
	private final String itemType;
	private final String sku;
	private final String token;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;

	/**
	 * @param itemType  アイテム種別
	 * @param json      購入情報のJSON文字列
	 * @param signature 署名 (null is kept as "", so a saved receipt always has one)
	 * @throws JSONException json is not a JSON object
	 */
	Purchase(String itemType, String json, String signature) throws JSONException {
		JSONObject obj = new JSONObject(json);
		this.itemType = itemType;
		this.sku = obj.optString("productId");
		this.token = obj.optString("purchaseToken");
		this.developerPayload = obj.optString("developerPayload");
		this.originalJson = json;
		this.signature = (signature == null) ? "" : signature;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase{itemType=" + itemType + ", json=" + originalJson + "}";
	}
}
