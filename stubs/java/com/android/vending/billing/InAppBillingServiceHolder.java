/*
 * Stand-in for binding to Google Play's in-app billing service: instead of a bound service, the
 * app's IabHelper takes the InAppBillingService held here. The default is the unpaid
 * implementation; only tests install another one.
 */
package com.android.vending.billing;

/**
 * Holds the billing service the app talks to.
 */
public final class InAppBillingServiceHolder {

    private static volatile InAppBillingService service = new UnpaidInAppBillingService();

    private InAppBillingServiceHolder() {
    }

    public static InAppBillingService get() {
        return service;
    }

    /**
     * @param newService the service to use from now on; null restores the unpaid default
     */
    public static void set(InAppBillingService newService) {
        service = (newService == null) ? new UnpaidInAppBillingService() : newService;
    }
}
