/*
 * Tests the purchase-history screen and the restore of purchases from rows in bravazo_fortune_db,
 * started from Settings and from a prompt on Top. Each test starts from the emptied database,
 * seeds receipts or FortuneMenu, History and HistoryProfile rows through the helpers, then starts
 * a registered user. It drives settings rows and dialogs, then checks what AppServer received:
 * accepted receipts, stored results and restore requests filtered to this install's user_id. The
 * fortune_pref preferences hold user_type and is_history_restore between steps.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.json.PurchaseReceiptBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.restore.db.FortuneDbOpenHelper;
import jp.co.bravazo.android.fortune_app.util.FortuneUtility;
import jp.co.bravazo.android.fortune_app.util.UserUtility;

/**
 * Purchase history with the receipt resend (J19) and the restore of purchases from the legacy
 * database (J20), from Settings and from Top's prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * Path under which AppServer logs restore requests; restores() filters by it.
     */
    private static final String RESTORE = "/fortune/restore_fortune_result.html";

    @Before
    public void freshInstall() {
        // Runs before each test, so rows seeded by one test never reach the next.
        AppHost.freshLegacyDb();
    }

    @Test
    public void historyResendsSavedReceiptsListsTheResultsAndATapOpensOne() throws Exception {
        MainActivity main = AppHost.startRegistered();
        Context app = RuntimeEnvironment.getApplication();
        UserJsonBean user = UserUtility.createUserBean(app);
        // A paid fortune whose purchase receipt was saved but not yet accepted, and a free one.
        JSONObject paid = new JSONObject(FortuneUtility.divine(app, user,
                main.getMenu().getMenuFromCode("jinsei_tenki"), user.getSelfProfile(), null));
        assertFalse(paid.getBoolean("has_permission"));
        String paidId = paid.getJSONObject("_id").getString("$id");
        JSONObject free = new JSONObject(FortuneUtility.divine(app, user,
                main.getMenu().getMenuFromCode("renai_free01"), user.getSelfProfile(), null));
        // A 24-hex-digit id that belongs to no result, so the server should refuse its receipt.
        String unknownId = "0123456789abcdef01234567";
        // Opening the history resends both saved receipts: one for the real paid result and one
        // for the unknown id.
        saveReceipt(app, paidId, "token-accepted");
        saveReceipt(app, unknownId, "token-refused");

        SettingJobsTest.openSettings(main);
        SettingJobsTest.tap(main, "購入履歴");
        ListView list = main.findViewById(R.id.hisory_list);
        // The adapter is set only once the history has loaded, so the receipt checks below run
        // after the resend.
        AppHost.waitFor(() -> list.getAdapter() != null);

        List<Object> accepted = new ArrayList<>();
        // Keeps only receipts sent with this user's id.
        for (Map<String, Object> receipt : AppServer.receipts()) {
            if (user.getId().equals(receipt.get("user_id"))) {
                accepted.add(receipt.get("result_id"));
            }
        }
        assertEquals(Arrays.asList(paidId), accepted);
        List<String> files = Arrays.asList(app.fileList());
        // The accepted receipt's file is deleted, while the refused one stays on disk.
        assertFalse(files.contains("receipt_" + paidId + ".txt"));
        assertTrue(files.contains("receipt_" + unknownId + ".txt"));

        List<List<String>> rows = new ArrayList<>();
        List<Integer> backgrounds = new ArrayList<>();
        // Reads the child views, which are the rows actually laid out, unlike the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(AppHost.texts(list.getChildAt(i)));
            backgrounds.add(shadowOf(list.getChildAt(i).findViewById(R.id.history_menu_title)
                    .getBackground()).getCreatedFromResId());
        }
        // Each category has its own colour.
        assertEquals(Arrays.asList(R.drawable.menu_bg_deai, R.drawable.menu_bg_sogo), backgrounds);
        // The free result shows first and the paid one second, each with its title, its time from
        // jst() and the own nickname.
        assertEquals(Arrays.asList(
                Arrays.asList("はなこさんの恋愛傾向", "【鑑定日時】" + jst(free), "【あなた】はなこ"),
                Arrays.asList("はなこさん(" + user.getSelfProfile().getAge() + "歳)の人生の転機", "【鑑定日時】" + jst(paid), "【あなた】はなこ")), rows);

        // Position 1 is the paid result; its page URL must end with user_token.
        shadowOf(list).performItemClick(1);
        AppHost.idle();
        assertEquals(ResultFragment.class, AppHost.shown(main).getClass());
        assertEquals("https://localhost/app/page.html?page_code=result&result_id=" + paidId + "&user_id=" + user.getId()
                + "&user_token=" + user.getToken(), AppHost.webUrl(main.getWindow().getDecorView()));
    }

    @Test
    public void restoreFromSettingsSendsTheLegacyPurchasesAndASecondRestoreIsDoneAlready() {
        // false seeds no own Profile row, and the app then sets user_type to "new", so Top shows
        // no restore prompt.
        legacyPurchases(false);
        MainActivity main = AppHost.startRegistered();
        assertEquals("new", prefs().getString("user_type", null));
        SettingJobsTest.openSettings(main);

        SettingJobsTest.tap(main, "購入履歴の復元");
        // AppHost.press waits for the dialog with this message, then presses the button.
        AppHost.press(main, "購入情報を復元します。", DialogInterface.BUTTON_POSITIVE);
        AppHost.press(main, "購入情報の復元に成功しました。", DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("is_history_restore", false));
        assertEquals(1, restores().size());
        // Newest first; the daily (kind 2) and free menus, the unpaid and the hidden histories are left out.
        assertEquals("{\"restore_fortune_results\":["
                + "{\"menu_id\":\"aisyo_futari\","
                + "\"i_profile\":{\"name\":\"はなこ\",\"sex\":\"female\",\"birthday\":\"19900115\",\"birth_place\":\"13\",\"birth_time\":\"0930\",\"trouble\":\"1\"},"
                + "\"y_profile\":{\"name\":\"たろう\",\"sex\":\"male\",\"birthday\":\"19880220\",\"birth_place\":\"27\",\"birth_time\":\"9999\"},"
                + "\"transit\":{\"hdate\":\"20160708\",\"htime\":\"0910\",\"hsec\":\"11\"}},"
                + "{\"menu_id\":\"renai_kataomoi\","
                + "\"i_profile\":{\"name\":\"はなこ\",\"sex\":\"female\",\"birthday\":\"19900115\",\"birth_place\":\"13\",\"birth_time\":\"0930\",\"trouble\":\"1\"},"
                + "\"transit\":{\"hdate\":\"20150304\",\"htime\":\"0506\",\"hsec\":\"07\"}}]}",
                restores().get(0).get("fortune_result_json"));
        // Only histories 1 and 2 pass the filters: 3 is on the kind 2 menu, 4 on the price 0 menu,
        // 5 has status 0 and 6 has history_target 0.
        assertEquals(2, AppServer.results(prefs().getString("user_id", null)).size());

        SettingJobsTest.tap(main, "購入履歴の復元");
        AppHost.press(main, "鑑定履歴は復元済です。", DialogInterface.BUTTON_POSITIVE);
        // Still one request: the second tap shows the already-restored message and sends nothing.
        assertEquals(1, restores().size());
    }

    /** Settings left while the restore runs: the restore is still done, its late answer dropped. */
    @Test
    public void restoreLeftWhileRunningIsStillDone() {
        legacyPurchases(false);
        MainActivity main = AppHost.startRegistered();
        SettingJobsTest.openSettings(main);
        SettingJobsTest.tap(main, "購入履歴の復元");
        // Confirms, then cancels the latest dialog and leaves Settings while the restore request
        // is still running.
        AppHost.waitFor(() -> AppHost.alert(main, "購入情報を復元します。") != null);
        AppHost.alert(main, "購入情報を復元します。").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().cancel();
        main.onBackPressed();
        // Waits until Top shows and the one restore request has arrived; the idle after it lets
        // the late answer run before the flag is checked.
        AppHost.waitFor(() -> AppHost.shown(main) instanceof TopFragment && restores().size() == 1);
        AppHost.idle();
        assertTrue(prefs().getBoolean("is_history_restore", false));
    }

    @Test
    public void updatingUserIsOfferedTheRestoreOnTopOnce() throws Exception {
        // With an own Profile row the app sets user_type to "update", and Top prompts for the
        // restore right after start.
        legacyPurchases(true);
        MainActivity main = AppHost.startRegistered();
        assertEquals("update", prefs().getString("user_type", null));
        AppHost.press(main, "購入情報を復元します。", DialogInterface.BUTTON_POSITIVE);
        // On this path the success message adds a line pointing to the purchase history.
        AppHost.press(main, "購入情報の復元に成功しました。\n復元した購入情報は「設定」→「購入履歴」よりご確認ください。",
                DialogInterface.BUTTON_POSITIVE);
        List<String> menus = new ArrayList<>();
        for (String result : AppServer.results(prefs().getString("user_id", null))) {
            menus.add(new JSONObject(result).getString("menu_id"));
        }
        // The server lists renai_kataomoi before aisyo_futari, the reverse of the newest-first
        // order in the request.
        assertEquals(Arrays.asList("renai_kataomoi", "aisyo_futari"), menus);

        // A second start of the same install must show no dialog and send no new restore request.
        MainActivity again = AppHost.start(AppHost.launcherIntent());
        assertEquals(TopFragment.class, AppHost.shown(again).getClass());
        assertTrue(AppHost.dialogs(again).isEmpty());
        assertEquals(1, restores().size());
    }

    // ---------------------------------------------------------------- helpers

    /** The restore requests this install has sent. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> restores() {
        // Must run after registration, since userId is dereferenced below.
        String userId = prefs().getString("user_id", null);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, Object> request : AppServer.requests(RESTORE)) {
            // The unchecked cast relies on AppServer storing request params as a String map.
            Map<String, String> params = (Map<String, String>) request.get("params");
            if (userId.equals(params.get("user_id"))) {
                out.add(params);
            }
        }
        return out;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
    }

    /** The date a history row shows for a result: its insert time in Japan. */
    private static String jst(JSONObject result) throws Exception {
        // insert_date.sec is epoch seconds, shown in Asia/Tokyo time, nine hours ahead of UTC; an
        // insert at 15:30 UTC shows as 00:30 the next day.
        return Instant.ofEpochSecond(result.getJSONObject("insert_date").getLong("sec")).atZone(ZoneId.of("Asia/Tokyo"))
                .format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm"));
    }

    /** Saves a Play receipt for the result as the purchase flow does before it sends it. */
    private static void saveReceipt(Context app, String resultId, String token) throws Exception {
        // The fields follow the shape of a store purchase JSON; putting the token into orderId and
        // signature as well keeps each receipt distinct.
        PurchaseReceiptBean receipt = new PurchaseReceiptBean();
        receipt.setFortuneResultId(resultId);
        receipt.setSignature("signature-" + token);
        receipt.setOriginalJson(new JSONObject()
                .put("orderId", "GPA.0000-" + token)
                .put("packageName", app.getPackageName())
                .put("productId", "fortune_jinsei_tenki")
                .put("purchaseTime", 1700000000000L)
                .put("purchaseState", 0)
                .put("developerPayload", "Bravazo_App_id:jinsei_tenki_fortune_jinsei_tenki")
                .put("purchaseToken", token).toString());
        // Not a deep-link purchase, so the resend carries no extras.
        receipt.setDeepLink(false);
        receipt.setDeepLinkAdditionalParams(null);
        // A failed save fails the test here rather than later at the history checks.
        assertTrue(FortuneUtility.savePurchaseReceipt(app, receipt));
    }

    /**
     * The rows an earlier version left in bravazo_fortune_db: menus, purchase histories and the
     * profiles they were read for; with the user's own Profile row when withSelf.
     */
    private static void legacyPurchases(boolean withSelf) {
        // Writes through the helper's shared instance, the same database that freshLegacyDb
        // emptied.
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Menu rows keyed by id; the History rows below point at these ids, and kind and price
        // decide which histories the restore leaves out.
        insert(db, "FortuneMenu", "id", 1, "menu_id", "renai_kataomoi", "price", 480, "kind", 1, "title", "片思いの行方", "flg_del", 0);
        insert(db, "FortuneMenu", "id", 2, "menu_id", "aisyo_futari", "price", 600, "kind", 4, "title", "ふたりの未来", "flg_del", 0);
        insert(db, "FortuneMenu", "id", 3, "menu_id", "daily_unsei", "price", 120, "kind", 2, "title", "今日の運勢", "flg_del", 0);
        insert(db, "FortuneMenu", "id", 4, "menu_id", "renai_free01", "price", 0, "kind", 1, "title", "恋愛傾向", "flg_del", 0);
        // Arguments are id, menu row id, param_hash, status, history_target and date; 3 and 4 also
        // have status 2 and target 1 but point at the left-out menus.
        history(db, 1, 1, "hashA", 2, 1, "2015-03-04 05:06:07");
        history(db, 2, 2, "hashB", 2, 1, "2016-07-08 09:10:11");
        history(db, 3, 3, "hashC", 2, 1, "2017-01-01 10:00:00");
        history(db, 4, 4, "hashD", 2, 1, "2017-02-01 10:00:00");
        history(db, 5, 1, "hashE", 0, 1, "2017-03-01 10:00:00");
        history(db, 6, 1, "hashF", 2, 0, "2017-04-01 10:00:00");
        // Each history gets the own profile row, which has flg_self 0.
        for (int historyId = 1; historyId <= 6; historyId++) {
            insert(db, "HistoryProfile", "flg_self", 0, "history_id", historyId, "nickname", "はなこ",
                    "birth_date", "19900115", "birth_place", "13", "birth_time", "0930", "sex", 1);
        }
        // Only history 2 gets a second profile, with flg_self 1; in the expected request it
        // becomes y_profile, while flg_self 0 rows become i_profile, and sex 1 and 0 become female
        // and male.
        insert(db, "HistoryProfile", "flg_self", 1, "history_id", 2, "nickname", "たろう",
                "birth_date", "19880220", "birth_place", "27", "birth_time", "9999", "sex", 0);
        if (withSelf) {
            insert(db, "Profile", "flg_self", 0, "nickname", "はなこ", "birth_date", "19900115", "birth_place", "13",
                    "birth_time", "0930", "sex", 1);
        }
    }

    private static void history(SQLiteDatabase db, long id, long menu, String hash, int status, int target, String date) {
        // menu_id stores the menu row's numeric id as text, not the menu code.
        insert(db, "History", "id", id, "menu_id", String.valueOf(menu), "param_hash", hash, "status", status,
                "insert_date", date, "update_date", date, "history_target", target, "flg_del", 1);
    }

    /** A parameterised insert of the column/value pairs. */
    private static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value; a value that is not Integer or Long must be a
        // String, or the cast throws.
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) {
                values.put((String) pairs[i], (Integer) value);
            } else if (value instanceof Long) {
                values.put((String) pairs[i], (Long) value);
            } else {
                values.put((String) pairs[i], (String) value);
            }
        }
        // insertOrThrow returns the new rowid, which is positive on success, and throws on a
        // constraint failure instead of returning -1.
        assertTrue(table, db.insertOrThrow(table, null, values) > 0);
    }
}
