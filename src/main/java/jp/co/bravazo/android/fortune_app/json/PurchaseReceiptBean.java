/*
 * Carries the data for one purchase: the fortune result id, the purchase signature with its
 * original JSON, the user's id and token, and deep-link details. It is filled field by field
 * through setters, with no parsing or checks except on the deep-link parameters. The deep-link
 * flag is false until it is set.
 */
package jp.co.bravazo.android.fortune_app.json;

import jp.co.bravazo.android.fortune_app.util.StringUtility;

public class PurchaseReceiptBean {

    private static final String TAG = PurchaseReceiptBean.class.getSimpleName();

    private String fortuneResultId;
    private String signature;
    private String originalJson;

    private String userId;
    private String userToken;

    private boolean isDeepLink;
    private String deepLinkAdditionalParams;

    public void setFortuneResultId(String fortuneResultId) {
        this.fortuneResultId = fortuneResultId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getFortuneResultId() {
        return fortuneResultId;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public boolean isDeepLink() {
        return isDeepLink;
    }

    public void setDeepLink(boolean deepLink) {
        this.isDeepLink = deepLink;
    }

    public String getDeepLinkAdditionalParams() {
        return deepLinkAdditionalParams;
    }

    /**
     * Null and empty input are both stored as "", so anything set through here is never null. A
     * bean whose setter was never called still holds null.
     */
    public void setDeepLinkAdditionalParams(String deepLinkAdditionalParams) {
        if (StringUtility.isNullOrEmpty(deepLinkAdditionalParams)) {
            this.deepLinkAdditionalParams = "";
        } else {
            this.deepLinkAdditionalParams = deepLinkAdditionalParams;
        }
    }

    @Override
    public String toString() {
        // The deep-link flag and its parameters are left out of this string, so logs built from it
        // do not show them.
        return "PurchaseReceiptBean{" +
               "fortuneResultId='" + fortuneResultId + '\'' +
               ", signature='" + signature + '\'' +
               ", originalJson='" + originalJson + '\'' +
               ", userId='" + userId + '\'' +
               ", userToken='" + userToken + '\'' +
               '}';
    }
}
