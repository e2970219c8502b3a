/*
 * Stand-in for Google Play's purchase screen, the activity the store's buy intent opens. It shows
 * nothing: when created it asks InAppBillingServiceHolder's service for the outcome of the
 * purchase, sets it as its activity result and finishes, so the outcome reaches the caller's
 * onActivityResult the way the store's does.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The purchase screen. Result: RESULT_CANCELED when the buyer cancelled; otherwise RESULT_OK
 * with the extras RESPONSE_CODE and, on success, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
 */
public class StoreActivity extends Activity {

    private static final String EXTRA_PACKAGE_NAME = "com.android.vending.billing.PACKAGE_NAME";
    private static final String EXTRA_SKU = "com.android.vending.billing.SKU";
    private static final String EXTRA_ITEM_TYPE = "com.android.vending.billing.ITEM_TYPE";
    private static final String EXTRA_DEVELOPER_PAYLOAD = "com.android.vending.billing.DEVELOPER_PAYLOAD";

    /**
     * The buy intent for one purchase; the activity is looked up in the buyer's package.
     */
    public static Intent createIntent(String packageName, String sku, String itemType, String developerPayload) {
        Intent intent = new Intent();
        intent.setClassName(packageName, StoreActivity.class.getName());
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();
        Bundle outcome = InAppBillingServiceHolder.get().buy(
                request.getStringExtra(EXTRA_PACKAGE_NAME),
                request.getStringExtra(EXTRA_SKU),
                request.getStringExtra(EXTRA_ITEM_TYPE),
                request.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));

        int response = outcome.getInt(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_USER_CANCELED);
        if (response == InAppBillingService.RESULT_USER_CANCELED) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtras(outcome));
        }
        finish();
    }
}
