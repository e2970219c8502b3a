/*
 * Stand-in for Google Play's in-app billing service, answering as the store does for a buyer who
 * pays for nothing: an asked SKU has the price of the server replacement's menu that sells it
 * (appserver/data.json), an SKU that no menu sells is left out, nothing is owned, and every
 * purchase ends cancelled. It signs nothing. This is the default of InAppBillingServiceHolder.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import appserver.AppServer;

/**
 * The unpaid billing service.
 */
public class UnpaidInAppBillingService implements InAppBillingService {

    @Override
    public int isBillingSupported(String packageName, String itemType) {
        return ITEM_TYPE_INAPP.equals(itemType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(String packageName, String itemType, ArrayList<String> skus) {
        ArrayList<String> details = new ArrayList<String>();
        if (skus != null) {
            for (String sku : skus) {
                Integer price = AppServer.menuPrice(sku);
                if (price == null) {
                    continue;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("productId", sku);
                    json.put("type", itemType);
                    json.put("price", String.format(Locale.JAPAN, "\u00a5%,d", price));
                    json.put("title", sku);
                    json.put("description", "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(json.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList(DETAILS_LIST, details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putParcelable(BUY_INTENT, StoreActivity.createIntent(packageName, sku, itemType, developerPayload));
        return result;
    }

    @Override
    public Bundle getPurchases(String packageName, String itemType) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public Bundle buy(String packageName, String sku, String itemType, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
        return result;
    }
}
