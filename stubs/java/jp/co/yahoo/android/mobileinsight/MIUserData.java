// Stand-in for Yahoo! MobileInsight's MIUserData (jp.co.yahoo.android.mobileinsight). Only the
// members the app calls (util/YahooMobileinsightManager); the values are kept for reading.
package jp.co.yahoo.android.mobileinsight;

/**
 * User attributes; null means not set.
 */
public class MIUserData {
    public volatile String id;
    /** 0 = male, 1 = female, as the app passes them. */
    public volatile Integer gender;
    /** Year of birth. */
    public volatile Integer birth;

    public void setId(String id) {
        this.id = id;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setBirth(int birth) {
        this.birth = birth;
    }
}
