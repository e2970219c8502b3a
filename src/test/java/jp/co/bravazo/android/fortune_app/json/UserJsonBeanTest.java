/*
 * Parses a hand-built user document with one self profile and two partners into UserJsonBean. Each
 * partner must come back by the key it is stored under, with its name and sex.
 */
package jp.co.bravazo.android.fortune_app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user document (user.json) read into UserJsonBean: partners are found again by their key,
 * which the profile list, partner delete and divine requests send back to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserJsonBeanTest {

    @Test
    public void userDocumentGivesSelfAndEachPartnerWithItsKey() throws Exception {
        // The partners object is keyed by the same value each entry holds as "key", so looking up
        // "k1" and "k2" checks that the two agree.
        JSONObject doc = new JSONObject("{"
                + "\"_id\":{\"$id\":\"u1\"},\"token\":\"t1\","
                + "\"profile\":{"
                + "\"self\":{\"key\":\"self\",\"name\":\"Me\",\"sex\":\"female\",\"birthday\":\"19900105\"},"
                + "\"partners\":{"
                + "\"k1\":{\"key\":\"k1\",\"name\":\"Taro\",\"sex\":\"male\"},"
                + "\"k2\":{\"key\":\"k2\",\"name\":\"Hanako\",\"sex\":\"female\"}}}}");

        UserJsonBean user = new UserJsonBean(doc);

        // The self profile keeps its own key, "self", just as partners keep theirs.
        assertEquals("self", user.getSelfProfile().getProfileKey());
        assertEquals("female", user.getSelfProfile().getStrEngSex());
        // Both partners must be read from the partners object, not only the first.
        assertEquals(2, user.getPartnerProfile().size());
        ProfileJsonBean taro = user.getPartnerProfile("k1");
        ProfileJsonBean hanako = user.getPartnerProfile("k2");
        assertNotNull(taro);
        assertNotNull(hanako);
        // A profile's toString gives its name.
        assertEquals("Taro", taro.toString());
        assertEquals("male", taro.getStrEngSex());
        assertEquals("Hanako", hanako.toString());
        assertEquals("female", hanako.getStrEngSex());
    }
}
