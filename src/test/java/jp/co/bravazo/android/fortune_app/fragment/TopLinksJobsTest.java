package jp.co.bravazo.android.fortune_app.fragment;

import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.startWithProfile;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.tapLink;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.userId;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

/**
 * Top's other native functions: results (open_result with and without result_id,
 * open_daily_result), clicks and Settings (click_…, open_settings), menu tracking (open_menu with
 * _tec) and the outside links (open_safari, the store).
 */
@RunWith(RobolectricTestRunner.class)
public class TopLinksJobsTest {

    /**
     * open_result without result_id divines and shows the result; the page's link to that result
     * (with result_id) shows it again without divining; open_daily_result shows the daily fortune;
     * open_result of a menu not bought tells that the fortune failed.
     */
    @Test
    public void resultLinksShowResults() throws Exception {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);

        tapLink(main, "free");
        waitShown(main, ResultFragment.class);
        JSONObject free = new JSONObject(AppServer.results(userId()).get(0));
        assertEquals("renai_free01", free.getString("menu_id"));
        String freeId = free.getJSONObject("_id").getString("$id");
        assertTrue(webUrl(main), webUrl(main).contains("page_code=result&result_id=" + freeId + "&"));

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        tapLink(main, "last-result");
        waitShown(main, ResultFragment.class);
        assertTrue(webUrl(main), webUrl(main).contains("page_code=result&result_id=" + freeId + "&"));
        assertEquals(1, AppServer.results(userId()).size());

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        tapLink(main, "daily");
        waitShown(main, ResultFragment.class);
        Map<String, String> daily = AppServer.lastParams("/fortune/daily_divine.html");
        assertEquals("daily_unsei", daily.get("menu_id"));
        assertEquals(userId(), daily.get("user_id"));
        String dailyId = new JSONObject(AppServer.results(userId()).get(0)).getJSONObject("_id").getString("$id");
        assertTrue(webUrl(main), webUrl(main).contains("page_code=daily&result_id=" + dailyId + "&"));

        // An empty result_id divines as a link without it does.
        main.onBackPressed();
        waitShown(main, TopFragment.class);
        assertTrue(AppHost.tapLink(FortuneSteps.webView(main), "native://open_result?menu_code=renai_free01&result_id="));
        waitShown(main, ResultFragment.class);
        assertEquals("renai_free01", new JSONObject(AppServer.results(userId()).get(0)).getString("menu_id"));

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        AppHost.tapLink(FortuneSteps.webView(main), "native://open_result?menu_code=renai_kataomoi");
        assertEquals("鑑定に失敗しました。\n電波の良いところで再度お試しください。",
                FortuneSteps.message(FortuneSteps.dialog(main, "鑑定失敗")));
        assertTrue(AppHost.dialogs(main).stream().noneMatch(d -> d instanceof ProgressDialogFragment));
    }

    /**
     * click_… records the click and stays on Top; open_settings records its click and opens
     * Settings; open_menu with _tec records the event and opens the menu.
     */
    @Test
    public void clickSettingsAndTrackedMenuLinks() {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);

        tapLink(main, "news");
        AppHost.waitFor(() -> clickTags().contains("whats_new"));
        AppHost.idle();
        assertTrue(AppHost.shown(main) instanceof TopFragment);

        tapLink(main, "settings");
        waitShown(main, SettingFragment.class);
        assertEquals(List.of("whats_new", "settings_top"), clickTags());

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        tapLink(main, "pickup");
        waitShown(main, FortuneDetailFragment.class);
        AppHost.waitFor(() -> !events().isEmpty());
        assertEquals(Map.of("user_id", userId(), "category", "top", "action", "pickup", "label", "renai_kataomoi",
                "value", "1"), events().get(0));

        // A tracked link with an empty value still opens its menu (Back once the price is in).
        AppHost.waitFor(() -> ((TextView) main.findViewById(R.id.do_fortune_price_text)).length() > 0);
        main.onBackPressed();
        waitShown(main, TopFragment.class);
        assertTrue(AppHost.tapLink(FortuneSteps.webView(main), "native://open_menu?menu_code=renai_kataomoi&_tec=top&_tea=pickup&_tel="));
        waitShown(main, FortuneDetailFragment.class);
    }

    /** open_safari opens its url outside the app; a store link opens the store. */
    @Test
    public void outsideLinksStartTheirIntents() {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);

        tapLink(main, "site");
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.example.com/fortune/", site.getDataString());

        tapLink(main, "store");
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.co.bravazo.android.babylonia", store.getDataString());
        assertTrue(AppHost.shown(main) instanceof TopFragment);
    }

    private static String webUrl(MainActivity main) {
        return AppHost.webUrl(main.getWindow().getDecorView());
    }

    private static List<String> clickTags() {
        return AppServer.clickFlags().stream().filter(c -> userId().equals(c.get("user_id")))
                .map(c -> c.get("link_tag")).collect(Collectors.toList());
    }

    private static List<Map<String, String>> events() {
        return AppServer.trackEvents().stream().filter(e -> userId().equals(e.get("user_id")))
                .collect(Collectors.toList());
    }
}
