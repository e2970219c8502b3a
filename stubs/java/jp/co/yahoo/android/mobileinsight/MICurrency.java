// Stand-in for Yahoo! MobileInsight's MICurrency (jp.co.yahoo.android.mobileinsight). Only the
// currency the app uses (util/YahooMobileinsightManager).
package jp.co.yahoo.android.mobileinsight;

/**
 * Currency of a purchase event.
 */
public enum MICurrency {
    JPY
}
