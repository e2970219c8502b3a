/*
 * Holds, keyed by SKU, what one queryInventory found. IabHelper fills it through the
 * package-private adders, and the getters return null for an SKU that was not found. The map
 * getters return the live maps, so changing those maps changes the inventory.
 */
package jp.co.bravazo.android.fortune_app.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * 問い合わせ時点の商品情報と購入済みアイテム。SKU をキーに持つ。
 */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	/**
	 * A repeated SKU overwrites the earlier entry.
	 */
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/**
	 * @return 商品情報。問い合わせていない・ストアに無い SKU の場合は null
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	/**
	 * @return 購入情報。所有していない場合は null
	 */
	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public Map<String, Purchase> getPurchaseMap() {
		return purchaseMap;
	}

	public Map<String, SkuDetails> getSkuMap() {
		return skuMap;
	}

	void addSkuDetails(SkuDetails skuDetails) {
		skuMap.put(skuDetails.getSku(), skuDetails);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
