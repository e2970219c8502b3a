/*
 * Drives the app in Robolectric through a custom-scheme deep link and checks the two ways the
 * launcher handles it. A free one-person menu goes straight to a divined result. A paid menu lands
 * on its detail screen, and the link's query parameters are sent with the purchase receipt. Each
 * test starts a registered user with a profile through FortuneSteps, waits for the expected
 * fragment and then checks what AppServer recorded.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.click;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.completeStore;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.ok;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.startWithProfile;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.userId;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.android.vending.billing.InAppBillingServiceHolder;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;

/**
 * The deep link fapp0023://launch?operation=open_menu&amp;menu_id=… into LauncherActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobsTest {

    /**
     * Clears the fake billing service that the paid test installs, so a later test starts without
     * it.
     */
    @After
    public void unpaid() {
        InAppBillingServiceHolder.set(null);
    }

    /** A free one-person menu gives its fortune at once. */
    @Test
    public void freeOnePersonMenuGivesFortuneAtOnce() throws Exception {
        MainActivity main = startWithProfile(
                AppHost.viewIntent("fapp0023://launch?operation=open_menu&menu_id=renai_free01"), false);

        waitShown(main, ResultFragment.class);
        // After the automatic fortune the server holds one result for this user, so index 0 is the
        // one just made; the result page URL must carry its _id.$id.
        JSONObject result = new JSONObject(AppServer.results(userId()).get(0));
        assertEquals("renai_free01", result.getString("menu_id"));
        String url = AppHost.webUrl(main.getWindow().getDecorView());
        assertTrue(url, url.contains("result_id=" + result.getJSONObject("_id").getString("$id") + "&"));
        // Once the fortune has run, the stored deep link is expected as an empty string rather
        // than missing.
        assertEquals("", FortuneSteps.prefs().getString("deep_link_url", null));
    }

    /** Any other menu opens its detail; a purchase from there sends the link's parameters with the receipt. */
    @Test
    public void paidMenuOpensDetailAndSendsLinkWithReceipt() {
        PaidBillingService store = new PaidBillingService();
        // Installed before the launch, so the detail screen's price and the purchase both go to
        // this store.
        InAppBillingServiceHolder.set(store);
        MainActivity main = startWithProfile(
                AppHost.viewIntent("fapp0023://launch?operation=open_menu&menu_id=jinsei_tenki&campaign=spring"), false);

        waitShown(main, FortuneDetailFragment.class);
        // The price text is filled in after the screen shows, so the test polls until it matches
        // rather than reading it once.
        AppHost.waitFor(() -> "鑑定料金 : ¥980".equals(
                ((TextView) main.findViewById(R.id.do_fortune_price_text)).getText().toString()));
        click(main.findViewById(R.id.fortune_menu_do_fortune_img));
        ok(main, "ご注意");
        completeStore(main);
        waitShown(main, ResultFragment.class);

        List<Map<String, Object>> receipts = PurchaseJobsTest.receiptsOf(userId());
        assertEquals(1, receipts.size());
        // Receipt fields compare as strings; extras is the link's whole query, operation included,
        // parsed into a map.
        assertEquals("true", receipts.get(0).get("is_deep_link"));
        assertEquals(store.bought.get(0), receipts.get(0).get("purchase_token"));
        assertEquals(Map.of("operation", "open_menu", "menu_id", "jinsei_tenki", "campaign", "spring"),
                receipts.get(0).get("extras"));
    }
}
