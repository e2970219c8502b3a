/*
 * Drives the Settings screen of a registered app in Robolectric, from the gear in Top's header to
 * each row and back. Each test resets the legacy database first, then starts a registered
 * MainActivity and calls openSettings before tap or assertOpens, because both helpers read the
 * Settings list that is on screen. After each tap the test asserts what AppHost reports as the
 * shown fragment and title, which dialogs appear, the push flag stored in the "fortune_pref"
 * preferences, the loaded web URLs, and the intents started on the application.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.util.notification.FCMService;

/**
 * Settings (J18) and the items it opens: push ON/OFF (J21), terms and FAQ (J22, J23), the
 * introduction (J24) and licenses (J25), each from Top's header gear.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /**
     * Expected app version. The terms and FAQ URLs carry it as appv, the inquiry mail body quotes
     * it, and the introduction's version label shows it, so these assertions pass only while it
     * equals the version the app reports.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Runs before every test, so each test starts as a new user with no purchase or restore
     * history.
     */
    @Before
    public void freshInstall() {
        AppHost.freshLegacyDb();
    }

    @Test
    public void gearOpensSettingsWithEveryItemAndEachItemOpensItsScreenOrDialog() {
        // The list is read row by row through row(), because off-screen positions have no child
        // view until the list scrolls to them.
        MainActivity main = AppHost.startRegistered();
        ExpandableListView list = openSettings(main);
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            rows.add(((TextView) row(list, p)).getText().toString());
        }
        // In the expected order each group's title comes before its rows, so the title 占術紹介 is
        // followed by a row with the same text.
        assertEquals(Arrays.asList("プロフィール", "あなたの情報", "お相手の情報", "購入", "購入履歴", "購入履歴の復元",
                "占術紹介", "占術紹介", "その他", "利用規約", "お知らせ通知設定", "FAQ・ヘルプ", "ライセンスについて"), rows);

        // Each assertOpens call ends back on Settings, so the next call can find its row in the
        // same list.
        assertOpens(main, "あなたの情報", ProfileInputFragment.class, "プロフィール");
        assertOpens(main, "お相手の情報", ProfileListFragment.class, "プロフィール一覧");
        assertOpens(main, "利用規約", WebFragment.class, "利用規約");
        assertOpens(main, "FAQ・ヘルプ", WebFragment.class, "FAQ・ヘルプ");
        assertOpens(main, "ライセンスについて", LicenseListFragment.class, "ライセンス");
        // tap scans from the last position upward, so this reaches the 占術紹介 item row, which comes
        // after the group title of the same name.
        assertOpens(main, "占術紹介", IntroductionFragment.class, "占術紹介");

        // A new user has no history: the screen says so and its OK goes back to Settings.
        tap(main, "購入履歴");
        assertEquals(HistoryFragment.class, AppHost.shown(main).getClass());
        assertEquals("購入履歴", AppHost.title(main));
        // Presses the positive button of the dialog that shows this message; pressing it must
        // return to Settings, not leave the history screen.
        AppHost.press(main, "表示できる鑑定履歴がありません。", DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingFragment.class, AppHost.shown(main).getClass());

        // For a new user, restore finds nothing and says so in a dialog, which must be dismissed
        // before the next tap.
        tap(main, "購入履歴の復元");
        AppHost.press(main, "復元する購入履歴がありません。", DialogInterface.BUTTON_POSITIVE);
        tap(main, "お知らせ通知設定");
        AppHost.press(main, "お知らせを通知しますか？", DialogInterface.BUTTON_POSITIVE);
        // Every dialog must be gone after the notification question is answered, and Settings must
        // still be the screen shown.
        assertTrue(AppHost.dialogs(main).isEmpty());
        assertEquals(SettingFragment.class, AppHost.shown(main).getClass());
    }

    @Test
    public void pushSettingIsStoredAndPushesAreDroppedWhileOff() {
        MainActivity main = AppHost.startRegistered();
        openSettings(main);
        // The same preferences file and key that the push setting is written to, so the test can
        // check what was stored.
        SharedPreferences prefs = main.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);

        tap(main, "お知らせ通知設定");
        AppHost.press(main, "現在の設定\u3000：\u3000ON", DialogInterface.BUTTON_NEGATIVE);
        // The default passed to getBoolean is the opposite of the expected value, so a missing key
        // also fails the check.
        assertFalse(prefs.getBoolean("c2dm_enable", true));
        push("0", "オフの間のお知らせ");
        // A type 0 notice sent while the setting is off must post nothing.
        assertEquals(0, shadowOf(notifications).size());

        tap(main, "お知らせ通知設定");
        AppHost.press(main, "現在の設定\u3000：\u3000OFF", DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("c2dm_enable", false));
        push("0", "オンのお知らせ");
        // The notice is looked up under id 0, the same number as its type.
        assertEquals("オンのお知らせ",
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
    }

    @Test
    public void termsAndFaqLoadWithTheVersionAndFaqLinksStartTheMail() {
        MainActivity main = AppHost.startRegistered();
        openSettings(main);
        tap(main, "利用規約");
        // The terms URL must carry device_type=android and appv set to VERSION.
        assertEquals("https://localhost/app/kiyaku.html?device_type=android&appv=" + VERSION,
                AppHost.webUrl(main.getWindow().getDecorView()));
        main.onBackPressed();
        // Idling after Back lets the fragment transaction finish, so Settings is shown again
        // before the next tap.
        AppHost.idle();

        tap(main, "FAQ・ヘルプ");
        String faq = AppHost.webUrl(main.getWindow().getDecorView());
        assertEquals("https://localhost/app/faq.html?device_type=android&appv=" + VERSION, faq);

        // tapLink returns true when the WebView handled the link; the inquiry link must start a
        // send intent instead of loading a page.
        assertTrue(AppHost.tapLink(AppHost.webView(main.getWindow().getDecorView()), AppHost.pageLink(faq, "inquiry")));
        // The mail intent is started on the application, so it is read from the application's
        // shadow, not the activity's.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("【占い】 お問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String userId = main.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE).getString("user_id", null);
        // The body is passed as the failure message, so a mismatch prints the whole mail text; the
        // user id comes from the same preferences the app stores it in.
        assertTrue(body, body.contains("\nversion : " + VERSION + ", fortune\nUID : " + userId + "\n"));

        assertTrue(AppHost.tapLink(AppHost.webView(main.getWindow().getDecorView()), AppHost.pageLink(faq, "mail")));
        Intent mailto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mailto.getAction());
        // The mail link uses ACTION_SENDTO with a mailto URI instead of ACTION_SEND with extras.
        assertEquals("mailto:support@example.com", mailto.getDataString());
    }

    /** A redirect starts the terms page twice; once it has loaded, no loading dialog is left. */
    @Test
    public void termsRedirectLeavesNoLoadingDialog() {
        MainActivity main = AppHost.startRegistered();
        openSettings(main);
        tap(main, "利用規約");
        WebView web = AppHost.webView(main.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        // Calling onPageStarted twice for the same URL stands for a redirect. If each start opened
        // its own loading dialog and the single finish closed only one, a dialog would stay shown.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Covers every dialog shown during the test, not only the last one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void introductionLoadsItsPageAndShowsTheVersion() {
        MainActivity main = AppHost.startRegistered();
        openSettings(main);
        tap(main, "占術紹介");
        assertEquals("https://localhost/app/introduction.html", AppHost.webUrl(main.getWindow().getDecorView()));
        // The introduction screen shows the version as "ver " followed by VERSION.
        assertEquals("ver " + VERSION, ((TextView) main.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void licensesListTheAssetsAndATapShowsThatText() throws Exception {
        MainActivity main = AppHost.startRegistered();
        openSettings(main);
        tap(main, "ライセンスについて");
        ListView list = main.findViewById(R.id.license_list_view);
        // The list order must match the order AssetManager.list returns for the license folder.
        String[] files = main.getAssets().list("license");
        assertEquals(6, files.length);
        assertEquals(files.length, list.getCount());
        for (int i = 0; i < files.length; i++) {
            // Each row's item is the first line of its file, which serves as that license's title.
            assertEquals(asset(main, files[i]).get(0), list.getItemAtPosition(i));
        }

        int last = files.length - 1;
        // Clicking the last row opens the body of the last file.
        shadowOf(list).performItemClick(last);
        AppHost.idle();
        assertEquals(LicenseBodyFragment.class, AppHost.shown(main).getClass());
        List<String> lines = asset(main, files[last]);
        // The expected body is every line after the title, joined with newlines and ending in one.
        // For example, a file with the lines "X", "a", "b" gives the title "X" and the body
        // "a\nb\n".
        String body = String.join("\n", lines.subList(1, lines.size())) + "\n";
        assertEquals(body, ((TextView) main.findViewById(R.id.license_body_text)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the gear in Top's header. */
    static ExpandableListView openSettings(MainActivity main) {
        // Only Top has the gear, so calling this from any other screen fails here.
        assertEquals(TopFragment.class, AppHost.shown(main).getClass());
        ((ViewGroup) main.findViewById(R.id.view_header_right)).getChildAt(0).performClick();
        AppHost.idle();
        assertEquals(SettingFragment.class, AppHost.shown(main).getClass());
        assertEquals("設定", AppHost.title(main));
        return main.findViewById(R.id.elv_setting);
    }

    /** The row at a list position, scrolled into view. */
    private static View row(ExpandableListView list, int position) {
        // A ListView holds child views only for the positions it has laid out, so an off-screen
        // position is selected and the looper idled to lay it out.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            AppHost.idle();
        }
        // Converts a list position to a child index. For example, position 12 with first visible
        // position 8 gives child 4.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the Settings row with the text, as the user does after scrolling to it. */
    static void tap(MainActivity main, String item) {
        // Looked up on every call instead of kept, so it reads whichever Settings list is
        // currently shown.
        ExpandableListView list = main.findViewById(R.id.elv_setting);
        // Scans from the bottom, so when two rows share a text, the later one (the item, not the
        // group title) is tapped.
        for (int p = list.getCount() - 1; p >= 0; p--) {
            View row = row(list, p);
            if (item.equals(((TextView) row).getText().toString())) {
                // Passing the row view, its position and its id lets the list's click listener run
                // as for a real tap.
                list.performItemClick(row, p, list.getItemIdAtPosition(p));
                AppHost.idle();
                return;
            }
        }
        // Fails the test with the text of the row that was not found.
        throw new AssertionError("no Settings row " + item);
    }

    /** Taps the row, checks the screen it opens and goes back to Settings. */
    private static void assertOpens(MainActivity main, String item, Class<? extends Fragment> screen, String title) {
        tap(main, item);
        // The row text is the failure message, to tell which row opened the wrong screen or title.
        assertEquals(item, screen, AppHost.shown(main).getClass());
        assertEquals(item, title, AppHost.title(main));
        // Going back and checking Settings leaves the list ready for the next tap.
        main.onBackPressed();
        AppHost.idle();
        assertEquals(SettingFragment.class, AppHost.shown(main).getClass());
    }

    /** Delivers a push to FCMService as the push service does. */
    private static void push(String type, String message) {
        // A new FCMService is built and created for each push.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        // The push data carries only type and message, in the same shape as a real data message.
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(Map.of("type", type, "message", message)).build());
        // Idling runs any work the service posted, so notifications are in place before the test
        // asserts.
        AppHost.idle();
    }

    private static List<String> asset(MainActivity main, String file) throws Exception {
        List<String> lines = new ArrayList<>();
        // The file is read as UTF-8 under license/, and try-with-resources closes the stream even
        // if a read fails.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                main.getAssets().open("license/" + file), StandardCharsets.UTF_8))) {
            // readLine drops line terminators, so the list holds the bare text of each line.
            for (String line; (line = r.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }
}
