package jp.co.bravazo.android.fortune_app.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.UnpaidInAppBillingService;

/**
 * The store's billing service for a buyer who pays (test code only): every purchase succeeds and
 * the bought item stays owned until the app consumes it; an owned item can't be bought again (7).
 */
final class PaidBillingService extends UnpaidInAppBillingService {

    /** Owned items: SKU to {purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    /** Tokens of the purchases, in order (unique in the JVM, as the server keeps them all). */
    final List<String> bought = new ArrayList<>();

    /** Tokens of the consumed purchases, in order. */
    final List<String> consumed = new ArrayList<>();

    @Override
    public synchronized Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        if (owned.containsKey(sku)) {
            Bundle result = new Bundle();
            result.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
            return result;
        }
        return super.getBuyIntent(packageName, sku, itemType, developerPayload);
    }

    @Override
    public synchronized Bundle buy(String packageName, String sku, String itemType, String developerPayload) {
        String token = UUID.randomUUID().toString();
        bought.add(token);
        String json;
        try {
            json = new JSONObject()
                    .put("orderId", "GPA." + token)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = "signature-" + token;
        owned.put(sku, new String[] {json, signature});
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putString(INAPP_PURCHASE_DATA, json);
        result.putString(INAPP_DATA_SIGNATURE, signature);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(String packageName, String itemType) {
        ArrayList<String> jsons = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (ITEM_TYPE_INAPP.equals(itemType)) {
            for (String[] item : owned.values()) {
                jsons.add(item[0]);
                signatures.add(item[1]);
            }
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, jsons);
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(e.getKey());
                consumed.add(purchaseToken);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** True while the SKU is owned. */
    synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }
}
