package jp.co.bravazo.android.fortune_app.fragment;

import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.click;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.completeStore;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.dialog;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.ok;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.startWithProfile;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.tapLink;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.userId;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.InAppBillingServiceHolder;
import com.android.vending.billing.StoreActivity;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;

/**
 * A paid fortune from its detail: 占う, the purchase dialog, the store. Unpaid it ends cancelled;
 * paid (the test's store) the receipt is consumed and registered and the result opens; an item
 * still owned from an unfinished purchase takes its own path to the same end.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    /** The store's product id of jinsei_tenki. */
    private static final String SKU = "babylonia_fortune_jinsei_tenki";

    @After
    public void unpaid() {
        InAppBillingServiceHolder.set(null);
    }

    /** Unpaid: the store cancels, キャンセル is shown and no result becomes viewable. */
    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        MainActivity main = openPaidMenu();

        buy(main);
        completeStore(main);
        assertEquals("鑑定がキャンセルされました。", FortuneSteps.message(dialog(main, "キャンセル")));
        assertTrue(AppHost.shown(main) instanceof FortuneDetailFragment);
        assertFalse(new JSONObject(AppServer.results(userId()).get(0)).getBoolean("has_permission"));
        assertTrue(receiptsOf(userId()).isEmpty());
    }

    /** Paid: the receipt is consumed and registered, the result becomes viewable and opens. */
    @Test
    public void paidPurchaseRegistersReceiptAndOpensResult() throws Exception {
        PaidBillingService store = new PaidBillingService();
        InAppBillingServiceHolder.set(store);
        MainActivity main = openPaidMenu();

        buy(main);
        completeStore(main);
        assertPurchasedResultShown(main, store);
    }

    /**
     * Already owned: a purchase whose outcome never reached the app (the app was gone) leaves the
     * item owned; the next 占う on that menu is told 7 by the store and registers the owned
     * purchase for the new result.
     */
    @Test
    public void ownedItemIsRegisteredForTheNewFortune() throws Exception {
        PaidBillingService store = new PaidBillingService();
        InAppBillingServiceHolder.set(store);
        MainActivity gone = openPaidMenu();
        buy(gone);
        Intent buyIntent = shadowOf(gone).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), buyIntent.getComponent().getClassName());
        Robolectric.buildActivity(StoreActivity.class, buyIntent).setup();
        gone.finish();
        assertTrue(store.owns(SKU));

        MainActivity main = AppHost.start(AppHost.launcherIntent());
        waitShown(main, TopFragment.class);
        tapLink(main, "menu-jinsei_tenki");
        waitShown(main, FortuneDetailFragment.class);
        buy(main);
        assertPurchasedResultShown(main, store);
        assertFalse(store.owns(SKU));
    }

    /** Top → the paid menu's detail, its price from the store shown. */
    private static MainActivity openPaidMenu() {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);
        tapLink(main, "menu-jinsei_tenki");
        waitShown(main, FortuneDetailFragment.class);
        AppHost.waitFor(() -> "鑑定料金 : ¥980".equals(
                ((TextView) main.findViewById(R.id.do_fortune_price_text)).getText().toString()));
        return main;
    }

    /** 占う, then OK on the purchase dialog. */
    private static void buy(MainActivity main) {
        click(main.findViewById(R.id.fortune_menu_do_fortune_img));
        ok(main, "ご注意");
    }

    private static void assertPurchasedResultShown(MainActivity main, PaidBillingService store) throws Exception {
        String token = store.bought.get(0);
        waitShown(main, ResultFragment.class);
        JSONObject result = new JSONObject(AppServer.results(userId()).get(0));
        String resultId = result.getJSONObject("_id").getString("$id");
        assertTrue(result.getBoolean("has_permission"));
        String url = AppHost.webUrl(main.getWindow().getDecorView());
        assertTrue(url, url.contains("result_id=" + resultId + "&"));

        List<Map<String, Object>> receipts = receiptsOf(userId());
        assertEquals(1, receipts.size());
        assertEquals(resultId, receipts.get(0).get("result_id"));
        assertEquals(SKU, receipts.get(0).get("product_id"));
        assertEquals(token, receipts.get(0).get("purchase_token"));
        assertEquals("false", receipts.get(0).get("is_deep_link"));
        assertEquals(List.of(token), store.consumed);
        String[] saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "")
                .list((dir, name) -> name.contains("receipt_"));
        assertEquals("registered receipts are no longer kept", 0, saved == null ? 0 : saved.length);
    }

    /** The receipts the server registered for the user. */
    static List<Map<String, Object>> receiptsOf(String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : AppServer.receipts()) {
            if (userId.equals(r.get("user_id"))) {
                out.add(r);
            }
        }
        return out;
    }
}
