/*
 * Drives the app under Robolectric and checks both what the screen shows and what the local
 * AppServer recorded, along with the app's "fortune_pref" preferences. Each test starts through
 * AppHost (start, startRegistered, launch), or builds LauncherActivity and MainActivity directly
 * from the intent the launcher started. Work that finishes off the main thread is awaited with
 * AppHost.idle or AppHost.waitFor before anything is asserted. Tests that change server settings
 * or the legacy database undo that in finally blocks. The private helpers at the end read
 * preferences and server logs, build legacy Profile rows, and find header buttons, Settings rows
 * and onboarding pages.
 */
package jp.co.bravazo.android.fortune_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.fragment.LicenseBodyFragment;
import jp.co.bravazo.android.fortune_app.fragment.LicenseListFragment;
import jp.co.bravazo.android.fortune_app.fragment.NavigationChildFragment;
import jp.co.bravazo.android.fortune_app.fragment.NavigationParentFragment;
import jp.co.bravazo.android.fortune_app.fragment.ProfileInputFragment;
import jp.co.bravazo.android.fortune_app.fragment.SettingFragment;
import jp.co.bravazo.android.fortune_app.fragment.TopFragment;
import jp.co.bravazo.android.fortune_app.model.thread.InitSetupThread;
import jp.co.bravazo.android.fortune_app.restore.db.FortuneDbOpenHelper;
import jp.co.bravazo.android.fortune_app.util.Utility;

/**
 * The launch jobs, each from the launcher intent through LauncherActivity and MainActivity against
 * the server replacement: splash setup, push token, legacy migration, onboarding, Top, Back and
 * exit, and the date, version and menu checks.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /** J1: menus saved, user registered, device token sent; onboarding first, Top once a profile exists. */
    @Test
    public void launchSetup() {
        // A first launch without a profile lands on onboarding, which is a NavigationChildFragment
        // with the header hidden.
        MainActivity first = AppHost.start(AppHost.launcherIntent());
        assertTrue(AppHost.shown(first) instanceof NavigationChildFragment);
        assertEquals(View.GONE, first.findViewById(R.id.header).getVisibility());
        // The splash must have written menus.json with a "menus" key, and saved a menu_version
        // equal to the server's; the -1 default makes a missing value fail.
        String menus = Utility.loadLocalData(app(), "menus.json");
        assertTrue(menus, menus.contains("\"menus\""));
        assertEquals(AppServer.menuVersion(), prefs().getInt("menu_version", -1));
        String userId = prefs().getString("user_id", null);
        // The locally saved id must be one the server actually issued.
        assertTrue(AppServer.userIds().contains(userId));
        // The push token is saved only after an asynchronous exchange, so the test polls for it
        // instead of asserting at once.
        AppHost.waitFor(() -> prefs().contains("c2dm_registration_id"));

        // On the second start a profile exists, so Top opens, and user_id must be unchanged, which
        // shows the relaunch did not register a new user.
        MainActivity later = AppHost.startRegistered();
        assertTrue(AppHost.shown(later) instanceof TopFragment);
        assertEquals(userId, prefs().getString("user_id", null));
        String token = prefs().getString("c2dm_registration_id", null);
        // Both the user and the token must match in the same server record; a token stored under
        // another user would not pass.
        assertTrue(AppServer.deviceTokens().stream().anyMatch(
                t -> userId.equals(t.get("user_id")) && token.equals(t.get("device_token"))));
    }

    /** J1 error path: with the server out of reach on a first launch, 通信エラー, and OK closes the app. */
    @Test
    public void firstLaunchWithoutServerShowsErrorAndOkCloses() {
        // Stopping right after ensureStarted leaves the server down whether or not an earlier test
        // had started it.
        AppServer.ensureStarted();
        AppServer.stop();
        try {
            // Not through AppHost.launch, which starts the server.
            LauncherActivity launcher =
                    Robolectric.buildActivity(LauncherActivity.class, AppHost.launcherIntent()).setup().get();
            String message = "情報の取得に失敗しました。";
            // The error dialog appears only after the failed request returns, so the test waits
            // for it.
            AppHost.waitFor(() -> AppHost.alert(launcher, message) != null);
            assertEquals("通信エラー", shadowOf(AppHost.alert(launcher, message)).getTitle().toString());
            // A non-cancelable dialog cannot be dismissed with Back, so OK is its only exit.
            assertFalse(AppHost.dialogs(launcher).get(0).isCancelable());
            AppHost.press(launcher, message, DialogInterface.BUTTON_POSITIVE);
            assertTrue(launcher.isFinishing());
            // No next activity means OK closed the app instead of moving on to MainActivity.
            assertNull(shadowOf(launcher).getNextStartedActivity());
        } finally {
            // Restarted in finally so that the following tests run against a live server.
            AppServer.ensureStarted();
        }
    }

    /** J2: a new token is registered, an unchanged one not sent again, a changed one updated. */
    @Test
    public void pushTokenRegistration() {
        AppHost.start(AppHost.launcherIntent());
        // The token the stubbed instance id hands out, kept in the "stub_firebase_iid"
        // preferences.
        String token = stubToken();
        AppHost.waitFor(() -> registrations(token).size() == 1);
        Map<String, String> regist = registrations(token).get(0);
        // Status "0" with no old_device_id marks a first registration.
        assertEquals("0", regist.get("status"));
        assertNull(regist.get("old_device_id"));
        AppHost.waitFor(() -> token.equals(prefs().getString("c2dm_registration_id", null)));

        // A relaunch with the same token; the single-record check further down proves it was not
        // sent again.
        AppHost.start(AppHost.launcherIntent());

        // commit writes synchronously, so the next launch already reads the changed token.
        app().getSharedPreferences("stub_firebase_iid", Context.MODE_PRIVATE).edit()
                .putString("token", "changed-" + token).commit();
        AppHost.start(AppHost.launcherIntent());
        AppHost.waitFor(() -> registrations("changed-" + token).size() == 1);
        Map<String, String> update = registrations("changed-" + token).get(0);
        // Status "1" with old_device_id set to the previous token marks an update rather than a
        // new device.
        assertEquals("1", update.get("status"));
        assertEquals(token, update.get("old_device_id"));
        // Still exactly one record for the original token: neither the unchanged relaunch nor the
        // update re-sent it.
        assertEquals(1, registrations(token).size());
        AppHost.waitFor(() -> ("changed-" + token).equals(prefs().getString("c2dm_registration_id", null)));
    }

    /** J3: legacy partner rows (flg_self not 0) are sent once as new partners; the self row is not. */
    @Test
    public void legacyPartnersMigratedOnce() throws Exception {
        // Starts from an empty legacy database so only the three rows below are present.
        AppHost.freshLegacyDb();
        SQLiteDatabase db = FortuneDbOpenHelper.getInstance(app()).getWritableDatabase();
        try {
            // legacyRow takes flg_self, nickname, birth date as yyyyMMdd, and sex; this row has
            // flg_self 0, so it is the self row.
            db.insert("Profile", null, legacyRow(0, "わたし", "19800505", 0));
            db.insert("Profile", null, legacyRow(1, "はなこ", "19900101", 1));
            db.insert("Profile", null, legacyRow(2, "たろう", "19851212", 0));

            AppHost.start(AppHost.launcherIntent());
            String userId = prefs().getString("user_id", null);
            // is_profile_restore marks the end of the migration, which runs in the background.
            AppHost.waitFor(() -> prefs().getBoolean("is_profile_restore", false));
            assertEquals("update", prefs().getString("user_type", null));
            List<Map<String, String>> sent = partnerUpdates(userId);
            // Two partners were sent: the rows with flg_self 1 and 2, but not the self row.
            assertEquals(2, sent.size());
            assertEquals("はなこ", sent.get(0).get("name"));
            assertEquals("19900101", sent.get(0).get("birthday"));
            // はなこ was inserted with sex 1 and is expected on the wire as "female".
            assertEquals("female", sent.get(0).get("sex"));
            assertEquals("yes", sent.get(0).get("is_new"));
            assertEquals("たろう", sent.get(1).get("name"));
            // The partners must also appear in the server's stored user document, not only in the
            // request log.
            JSONObject partners = new JSONObject(AppServer.userDocument(userId))
                    .getJSONObject("profile").getJSONObject("partners");
            assertEquals(2, partners.length());

            // A further launch followed by idle; the unchanged count of 2 shows the migration is
            // not repeated.
            AppHost.start(AppHost.launcherIntent());
            AppHost.idle();
            assertEquals(2, partnerUpdates(userId).size());
        } finally {
            // The helper and the list of rows to send are static, so they outlive this install.
            AppHost.freshLegacyDb();
            ((List<?>) ReflectionHelpers.getStaticField(InitSetupThread.class, "partnerProfileData")).clear();
        }
    }

    /**
     * J4: three pages with their dots; recreated, only the screen's own pages remain, on the
     * window; the third page's button opens the own-profile form.
     */
    @Test
    public void onboarding() {
        // The controller is kept so that the activity can be recreated, as a configuration change
        // does.
        ActivityController<MainActivity> controller = mainAfterSplash();
        controller.recreate();
        AppHost.idle();
        MainActivity main = controller.get();
        // A fragment without a view passes, but any fragment view that survived recreation must
        // still be attached to the window.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertTrue(f + " off the window", f.getView() == null || f.getView().isAttachedToWindow());
        }
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] dots = {R.id.active_page01, R.id.active_page02, R.id.active_page03};
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            AppHost.idle();
            for (int dot = 0; dot < 3; dot++) {
                // The current page's dot shows pctriconnormal and the others
                // pctriconnormal_active; for example, on page 1, dot 1 is pctriconnormal and dots
                // 0 and 2 are pctriconnormal_active.
                int expected = dot == page ? R.drawable.pctriconnormal : R.drawable.pctriconnormal_active;
                ImageView image = main.findViewById(dots[dot]);
                assertEquals("page " + page + " dot " + dot, expected,
                        shadowOf(image.getDrawable()).getCreatedFromResId());
            }
            // Only the last page, index 2, shows the button to the profile form.
            assertEquals(page == 2 ? View.VISIBLE : View.GONE,
                    onboardingPage(main, page).findViewById(R.id.toProfile_btn).getVisibility());
        }
        onboardingPage(main, 2).findViewById(R.id.toProfile_btn).performClick();
        AppHost.idle();
        assertTrue(AppHost.shown(main) instanceof ProfileInputFragment);
        // The tag tells this form, which creates the user's own profile, apart from other uses of
        // ProfileInputFragment.
        assertEquals("FRAGMENT_TAG_PROFILE_INPUT_CREATE_I", AppHost.shown(main).getTag());
        assertEquals("プロフィール", AppHost.title(main));
    }

    /** J8: Top's URL carries the user id and token; refresh reloads it; the gear opens Settings. */
    @Test
    public void top() {
        MainActivity main = AppHost.startRegistered();
        // The expected string is compared whole, including the "?&" that joins the path to the
        // first parameter, with both values read from the saved preferences.
        assertEquals("https://localhost/app/page.html?&user_id=" + prefs().getString("user_id", null)
                + "&user_token=" + prefs().getString("user_token", null),
                AppHost.webUrl(main.getWindow().getDecorView()));
        assertEquals(main.getString(R.string.app_name), AppHost.title(main));
        WebView web = main.findViewById(R.id.top_webview);
        // On Top the left header button reloads the web view, so exactly one reload is recorded.
        headerButton(main, R.id.view_header_left).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        headerButton(main, R.id.view_header_right).performClick();
        AppHost.idle();
        assertTrue(AppHost.shown(main) instanceof SettingFragment);
        assertEquals("設定", AppHost.title(main));
    }

    /** J8: Top closed before the server's options arrive still keeps their review text. */
    @Test
    public void topClosedBeforeOptionsArriveKeepsReviewText() {
        MainActivity first = AppHost.startRegistered();
        // Removing the text first means the wait below can only pass on a fresh write.
        prefs().edit().remove("review_request_text").commit();
        // A second MainActivity is taken through its whole lifecycle to destroy at once, so its
        // options answer arrives after it is gone.
        Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup().pause().stop().destroy();
        // Passes only if that late answer is still written to the preferences.
        AppHost.waitFor(() -> prefs().contains("review_request_text"));
    }

    /** J31: each screen pops to the one it came from, with its header; on Top, Back asks and OK closes. */
    @Test
    public void backAndExit() {
        MainActivity main = AppHost.startRegistered();
        headerButton(main, R.id.view_header_right).performClick();
        AppHost.idle();
        // Opens the license list through the same item click that a tap on the Settings row makes.
        clickSetting(main, "ライセンスについて");
        assertTrue(AppHost.shown(main) instanceof LicenseListFragment);
        ListView licenses = main.findViewById(R.id.license_list_view);
        // Opening the first license moves to its body.
        licenses.performItemClick(licenses.getChildAt(0), 0, 0);
        AppHost.idle();
        assertTrue(AppHost.shown(main) instanceof LicenseBodyFragment);

        // In the license body the left header button goes back one screen, as Back does.
        headerButton(main, R.id.view_header_left).performClick();
        AppHost.idle();
        assertShown(main, LicenseListFragment.class, "ライセンス");
        main.onBackPressed();
        AppHost.idle();
        assertShown(main, SettingFragment.class, "設定");
        main.onBackPressed();
        AppHost.idle();
        assertShown(main, TopFragment.class, main.getString(R.string.app_name));

        // On Top, Back does not leave at once; it asks first.
        main.onBackPressed();
        AppHost.idle();
        // Dialogs are found by a fragment of their message text.
        assertEquals("アプリを終了します", shadowOf(AppHost.alert(main, "よろしいですか")).getTitle().toString());
        AppHost.press(main, "よろしいですか", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /** J30: on resume on a new day, 日付が変わりました, and OK returns to Top. */
    @Test
    public void newDayOnResumeReturnsToTop() {
        // Registers a profile first; the MainActivity the test uses comes from a second launch,
        // whose controller allows pause and resume.
        AppHost.startRegistered();
        ActivityController<MainActivity> controller = mainAfterSplash();
        MainActivity main = controller.get();
        headerButton(main, R.id.view_header_right).performClick();
        AppHost.idle();
        assertTrue(AppHost.shown(main) instanceof SettingFragment);

        controller.pause();
        // A past launch_date, set while paused, makes the resume see a different day.
        prefs().edit().putString("launch_date", "2000/01/01").commit();
        controller.resume();
        AppHost.idle();
        String message = "日付が変わったため";
        assertEquals("日付が変わりました", shadowOf(AppHost.alert(main, message)).getTitle().toString());
        AppHost.press(main, message, DialogInterface.BUTTON_POSITIVE);
        // OK goes back to Top from Settings, not just to the previous screen.
        assertShown(main, TopFragment.class, main.getString(R.string.app_name));
    }

    /**
     * J28: a newer latest_version on the server (1.10.0 over the installed 1.9.0, part by part)
     * shows the update dialog, whose OK opens the store.
     */
    @Test
    public void newerVersionShowsUpdateDialog() {
        // Compared part by part, 1 equals 1 and 10 is greater than 9, so 1.10.0 is newer; a plain
        // string comparison would put "1.10.0" before "1.9.0".
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9.0";
        AppServer.setLatestVersion("1.10.0");
        try {
            MainActivity main = AppHost.start(AppHost.launcherIntent());
            String message = main.getString(R.string.version_up_dialog_mes);
            AppHost.waitFor(() -> AppHost.alert(main, message) != null);
            assertEquals(main.getString(R.string.version_up_dialog_title),
                    shadowOf(AppHost.alert(main, message)).getTitle().toString());
            AppHost.press(main, message, DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        } finally {
            // Cleared in finally so that the raised version does not carry into later tests.
            AppServer.setLatestVersion(null);
        }
    }

    /** J29: a menu version raised on the server after the splash is fetched into menus.json. */
    @Test
    public void higherMenuVersionRefreshesMenus() throws Exception {
        // Only the launcher runs here, so the menus are saved at the current version before the
        // server's version is raised.
        ActivityController<LauncherActivity> launcher = AppHost.launch(AppHost.launcherIntent());
        int saved = prefs().getInt("menu_version", -1);
        assertEquals(AppServer.menuVersion(), saved);
        AppServer.setMenuVersion(saved + 1);
        try {
            // MainActivity is built by hand from the launcher's intent, after the raise, so that
            // it sees the higher version.
            Robolectric.buildActivity(MainActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
            AppHost.waitFor(() -> prefs().getInt("menu_version", -1) == saved + 1);
            JSONObject menus = new JSONObject(Utility.loadLocalData(app(), "menus.json"));
            // If the splash saved 3, both the preference and menus.json's info.version must read 4
            // afterwards.
            assertEquals(saved + 1, menus.getJSONObject("info").getInt("version"));
        } finally {
            AppServer.setMenuVersion(null);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Context app() {
        // The Robolectric application that every helper below reads through.
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The app's own preference file, where user_id, tokens, menu_version and the flags checked
        // above are kept.
        return app().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
    }

    private static String stubToken() {
        // Returns null when the stub has not stored a token yet.
        return app().getSharedPreferences("stub_firebase_iid", Context.MODE_PRIVATE).getString("token", null);
    }

    private static List<Map<String, String>> registrations(String deviceId) {
        // Filters the server's push registrations down to those for one device id.
        return AppServer.pushRegistrations().stream()
                .filter(r -> deviceId.equals(r.get("device_id"))).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> partnerUpdates(String userId) {
        // The request log keeps the server's order, which lets the migration test read はなこ at
        // index 0 and たろう at index 1.
        return AppServer.requests("/user/update_partner_profile.html").stream()
                .map(r -> (Map<String, String>) r.get("params"))
                .filter(p -> userId.equals(p.get("user_id"))).collect(Collectors.toList());
    }

    private static ContentValues legacyRow(int flgSelf, String nickname, String birthDate, int sex) {
        // Only flg_self, nickname, birth date and sex vary between rows; the other columns are
        // fixed for every row.
        ContentValues row = new ContentValues();
        row.put("flg_self", flgSelf);
        row.put("nickname", nickname);
        row.put("birth_date", birthDate);
        row.put("birth_time", "9999");
        row.put("birth_place", "13");
        row.put("sex", sex);
        row.put("blood_type", 1);
        return row;
    }

    /** Launches the app and keeps the controller of the MainActivity the splash starts. */
    private static ActivityController<MainActivity> mainAfterSplash() {
        // launch returns the launcher's controller; get yields the activity, whose next started
        // intent leads to MainActivity.
        LauncherActivity launcher = AppHost.launch(AppHost.launcherIntent()).get();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // Lets the fragment transactions of the new activity finish before the controller is used.
        AppHost.idle();
        return controller;
    }

    private static View headerButton(MainActivity main, int slot) {
        // Each header slot is a container, and its button is the first child; a slot that is not a
        // ViewGroup fails the cast.
        return ((ViewGroup) main.findViewById(slot)).getChildAt(0);
    }

    private static void assertShown(MainActivity main, Class<? extends Fragment> screen, String title) {
        Fragment shown = AppHost.shown(main);
        assertTrue(String.valueOf(shown), screen.isInstance(shown));
        // The activity's own record of the shown tag must agree with the fragment actually on
        // screen.
        assertEquals("the shown fragment's tag", shown.getTag(), main.getShownFragmentTag());
        assertEquals(title, AppHost.title(main));
    }

    /** Clicks the Settings row with this text, as a tap on it does. */
    @SuppressWarnings("unchecked")
    private static void clickSetting(MainActivity main, String text) {
        ExpandableListView list = main.findViewById(R.id.elv_setting);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each child row's data is a map, and its label sits under the key "unit".
                if (text.equals(((Map<String, String>) adapter.getChild(g, c)).get("unit"))) {
                    // Converts the group and child indexes into the list's flat position, which
                    // counts group headers as well as children.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // Scrolling the row into view lets getChildAt find it; children are indexed
                    // from the first visible row, so flat position 7 with position 5 first visible
                    // is child 2.
                    list.setSelection(flat);
                    AppHost.idle();
                    View row = list.getChildAt(flat - list.getFirstVisiblePosition());
                    list.performItemClick(row, flat, adapter.getChildId(g, c));
                    AppHost.idle();
                    return;
                }
            }
        }
        // Fails the test when no group holds a row with that text.
        throw new AssertionError("no Settings row " + text);
    }

    private static View onboardingPage(MainActivity main, int page) {
        // The pager's pages are child fragments of the shown screen, each a
        // NavigationParentFragment with its "page_num" argument.
        for (Fragment f : AppHost.shown(main).getChildFragmentManager().getFragments()) {
            if (f instanceof NavigationParentFragment && f.getArguments().getInt("page_num") == page
                    && f.getView() != null) {
                return f.getView();
            }
        }
        // Fails the test when no page with that number has a view.
        throw new AssertionError("no onboarding page " + page);
    }
}
