/*
 * Stand-in for Google Play's in-app billing service (the store app's bound billing service),
 * which no machine here has. This is a plain Java interface with the service's calls; the app's
 * IabHelper reaches it through InAppBillingServiceHolder. The default implementation is
 * UnpaidInAppBillingService.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The billing service's calls. Results are Bundles keyed by the constants below; RESPONSE_CODE is
 * always present.
 */
public interface InAppBillingService {

    /** Item types */
    String ITEM_TYPE_INAPP = "inapp";
    String ITEM_TYPE_SUBS = "subs";

    /** Response codes */
    int RESULT_OK = 0;
    int RESULT_USER_CANCELED = 1;
    int RESULT_BILLING_UNAVAILABLE = 3;
    int RESULT_ITEM_ALREADY_OWNED = 7;
    int RESULT_ITEM_NOT_OWNED = 8;

    /** Bundle and Intent extra keys */
    String RESPONSE_CODE = "RESPONSE_CODE";
    /** ArrayList of JSON texts: productId, type, price, title, description */
    String DETAILS_LIST = "DETAILS_LIST";
    /** Intent to start for a result; the result carries the purchase outcome */
    String BUY_INTENT = "BUY_INTENT";
    /** JSON text: orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken */
    String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * @return RESULT_OK when items of itemType can be bought, otherwise an error code
     */
    int isBillingSupported(String packageName, String itemType);

    /**
     * @return RESPONSE_CODE and, on RESULT_OK, DETAILS_LIST with one entry per known SKU
     */
    Bundle getSkuDetails(String packageName, String itemType, ArrayList<String> skus);

    /**
     * @return RESPONSE_CODE (RESULT_ITEM_ALREADY_OWNED when the SKU is owned) and, on RESULT_OK,
     *         BUY_INTENT, an Intent for StoreActivity
     */
    Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload);

    /**
     * @return RESPONSE_CODE and, on RESULT_OK, INAPP_PURCHASE_DATA_LIST and
     *         INAPP_DATA_SIGNATURE_LIST of the owned items (same length, same order)
     */
    Bundle getPurchases(String packageName, String itemType);

    /**
     * @return RESULT_OK when the owned purchase with this token was consumed,
     *         RESULT_ITEM_NOT_OWNED when no owned purchase has it
     */
    int consumePurchase(String packageName, String purchaseToken);

    /**
     * The outcome of the purchase StoreActivity was started for. Asked once by StoreActivity.
     *
     * @return RESPONSE_CODE (RESULT_USER_CANCELED when the buyer cancelled) and, on RESULT_OK,
     *         INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE
     */
    Bundle buy(String packageName, String sku, String itemType, String developerPayload);
}
