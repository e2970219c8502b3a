/*
 * Models a user as an id, a token, one self profile and any number of partner profiles. It is
 * built either from the locally stored id and token in the "fortune_pref" preferences, which
 * leaves the self profile null and the partners empty, or from a server JSON object that supplies
 * all four parts. Partner profiles are looked up by their profile key. getAllProfile combines the
 * self and partner profiles into a single list.
 */
package jp.co.bravazo.android.fortune_app.json;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserJsonBean {

    private String id = null;
    private String token = null;
    private ProfileJsonBean selfProfile = null;
    private List<ProfileJsonBean> partnerProfile = null;

    /**
     * Reads only the stored credentials, and both default to "" when nothing has been saved. No
     * profile is loaded, so hasSelfProfile is false for a bean built this way.
     */
    public UserJsonBean(Context context) {
        SharedPreferences pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        this.id = pref.getString("user_id", "");
        this.token = pref.getString("user_token", "");
        partnerProfile = new ArrayList<>();
    }

    /**
     * The keys "_id" with its nested "$id", "token", "profile" and "profile.self" are required,
     * and getJSONObject or getString throws JSONException when any of them is absent. Only
     * "partners" is optional.
     */
    public UserJsonBean(JSONObject jsonObject) throws JSONException {

        /* Set "_id" -> "$id" */
        this.id = jsonObject.getJSONObject(JsonKeyConstants.JSON_KEY_UNDER_ID)
                .getString(JsonKeyConstants.JSON_KEY_DOLLAR_ID);

        /* Set "token" */
        this.token = jsonObject.getString(JsonKeyConstants.JSON_KEY_TOKEN);

        /* Set "profile" -> "self" & "partners" */
        JSONObject profileObject = jsonObject.getJSONObject("profile");
        JSONObject selfProfileObject = profileObject.getJSONObject("self");
        this.selfProfile = new ProfileJsonBean(selfProfileObject);

        partnerProfile = new ArrayList<>();
        // Without this check a user with no partners would throw. With it, such a user gets an
        // empty list.
        if(profileObject.has("partners")){
            JSONObject partnersObject = profileObject.getJSONObject("partners");
            // Each value under "partners" becomes one profile, and the list follows the iteration
            // order of the object's keys. The key itself is not stored here.
            Iterator<String> iterator = partnersObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ProfileJsonBean newProfile = new ProfileJsonBean(partnersObject.getJSONObject(key));
                this.partnerProfile.add(newProfile);
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ProfileJsonBean getSelfProfile() {
        return selfProfile;
    }

    public void setSelfProfile(ProfileJsonBean selfProfile) {
        this.selfProfile = selfProfile;
    }

    public List<ProfileJsonBean> getPartnerProfile() {
        return partnerProfile;
    }

    /**
     * Returns the first partner whose profile key equals the argument, or null when none matches.
     * The match calls equals on each bean's key, so every partner must have a non-null key.
     */
    public ProfileJsonBean getPartnerProfile(String profileKey) {
        ProfileJsonBean ret = null;
        for(ProfileJsonBean bean: partnerProfile) {
            if(bean.getProfileKey().equals(profileKey)) {
                ret = bean;
                break;
            }
        }

        return ret;
    }

    public void setPartnerProfile(List<ProfileJsonBean> partnerProfile) {
        this.partnerProfile = partnerProfile;
    }

    public boolean hasSelfProfile() {
        return (getSelfProfile() != null);
    }

    /**
     * Builds a new list each time, with the self profile first and the partners after it in stored
     * order. For a bean built from preferences, the first element is null.
     */
    public List<ProfileJsonBean> getAllProfile() {
        List<ProfileJsonBean> tempList = new ArrayList<>();
        tempList.add(selfProfile);
        tempList.addAll(partnerProfile);
        return tempList;
    }

    @Override
    public String toString() {
        return "UserJsonBean{" +
               "id='" + id + '\'' +
               ", token='" + token + '\'' +
               ", selfProfile=" + selfProfile +
               ", partnerProfile=" + partnerProfile +
               '}';
    }
}
