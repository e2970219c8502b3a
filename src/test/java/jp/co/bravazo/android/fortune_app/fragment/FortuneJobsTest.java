/*
 * Walks a registered user with a profile through the menu features reached from Top's WebView
 * page: the menu list, a menu's detail with its profile pickers and price, the partner form that a
 * two-person menu needs, a free fortune's result page and the review request. Each test launches
 * through FortuneSteps.startWithProfile, taps page links by id and waits for the expected
 * fragment. It then reads views, dialogs, shared preferences and the results AppServer stored. Two
 * local helpers read spinner items and view text.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.click;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.dialog;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.press;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.row;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.startWithProfile;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.tapLink;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.tapRow;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;

/**
 * Fortune jobs from Top's page, as a user with a profile meets them: the menu list, a menu's
 * detail, a free fortune and the review request.
 */
@RunWith(RobolectricTestRunner.class)
public class FortuneJobsTest {

    /**
     * Menu list: each category with its menus under the banner, titles with the own nickname as
     * it is (here with "$"); a tap opens the menu's detail.
     */
    @Test
    public void menuListShowsCategoriesAndOpensDetail() {
        // The third argument replaces the default nickname; the "$" in it lets the title checks
        // below show that the nickname reaches the titles unchanged.
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false, "さくら$");
        waitShown(main, TopFragment.class);

        tapLink(main, "menu-list");
        waitShown(main, MenuListFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adfurikun).getVisibility());
        ListView list = main.findViewById(R.id.listview_menu_list);
        // Reads the adapter's items rather than the list's child views, so rows not yet laid out
        // still count; categories and menus come as one flat sequence.
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i));
        }
        assertEquals(List.of("category_renai", "renai_free01", "renai_kataomoi", "category_aisyo", "aisyo_free01",
                "aisyo_futari", "category_jinsei", "jinsei_tenki"), entries);
        // Position 1 is renai_free01 and position 7 is jinsei_tenki in the sequence above.
        assertEquals("さくら$さんの恋愛傾向", ((TextView) row(list, 1).findViewById(R.id.menu_list_row_title)).getText().toString());
        // The expected age is computed from the own profile's fixed birth date against today, so
        // the check stays right as years pass; one day before the birthday it is one less than on
        // the birthday.
        int age = Period.between(LocalDate.of(1995, 4, 5), LocalDate.now()).getYears();
        assertEquals("さくら$さん(" + age + "歳)の人生の転機",
                ((TextView) row(list, 7).findViewById(R.id.menu_list_row_title)).getText().toString());

        tapRow(list, 1);
        waitShown(main, FortuneDetailFragment.class);
        // The detail screen uses the menu-list row's title id, so the same lookup reads its title.
        assertEquals("さくら$さんの恋愛傾向", text(main, R.id.menu_list_row_title));
    }

    /**
     * Menu detail from Top's link: title, catch, items, the profile spinners and the price, free
     * (無料) and paid (the store's price).
     */
    @Test
    public void menuDetailShowsMenuProfilesAndPrice() {
        // true also registers the partner profile, which fills both spinners checked below.
        MainActivity main = startWithProfile(AppHost.launcherIntent(), true);
        waitShown(main, TopFragment.class);

        tapLink(main, "menu-renai_free01");
        waitShown(main, FortuneDetailFragment.class);
        assertEquals("さくらさんの恋愛傾向", text(main, R.id.menu_list_row_title));
        assertEquals("生年月日から、あなたの恋のかたちを無料で占います。", text(main, R.id.menu_catch));
        assertEquals("◆あなたの本質\n\n◆あなたの恋愛傾向\n\n", text(main, R.id.fortune_detail_items_text));
        // The self spinner lists both profiles, own first and partner second.
        assertEquals(List.of("さくら", "たくや"), items(main.findViewById(R.id.buy_fortune_spinner_self)));
        // A one-person menu hides the partner picker.
        assertEquals(View.GONE, main.findViewById(R.id.menu_spinner_partner).getVisibility());
        assertEquals("鑑定料金 : 無料", text(main, R.id.do_fortune_price_text));

        // Going back to Top matters because tapLink resolves the next link against the last URL
        // that Top's WebView loaded.
        main.onBackPressed();
        waitShown(main, TopFragment.class);
        tapLink(main, "menu-aisyo_futari");
        waitShown(main, FortuneDetailFragment.class);
        assertEquals("ふたりの未来", text(main, R.id.menu_list_row_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_spinner_partner).getVisibility());
        assertEquals(List.of("たくや"), items(main.findViewById(R.id.buy_fortune_spinner_partner)));
        // The paid price arrives after the screen shows, so the test waits for non-empty text
        // before comparing.
        AppHost.waitFor(() -> text(main, R.id.do_fortune_price_text).length() > 0);
        assertEquals("鑑定料金 : ¥600", text(main, R.id.do_fortune_price_text));
    }

    /**
     * A two-person menu without a partner sends the user to the partner form first; coming back
     * still without one gives up the menu.
     */
    @Test
    public void twoPersonMenuWithoutPartnerOpensPartnerForm() {
        // No partner is registered here, so the two-person menu cannot run yet.
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);

        tapLink(main, "menu-aisyo_free01");
        waitShown(main, ProfileInputFragment.class);
        // The fragment's tag tells which profile form opened.
        assertEquals("FRAGMENT_TAG_PROFILE_INPUT_CREATE_Y", AppHost.shown(main).getTag());
        assertEquals("占いの必要な相手の情報を登録してください。", FortuneSteps.message(dialog(main, "相性占いです")));
        // Closing the dialog leaves the form open; backing out without entering a partner ends on
        // Top, not on the menu detail.
        press(dialog(main, "相性占いです"), DialogInterface.BUTTON_POSITIVE);

        main.onBackPressed();
        waitShown(main, TopFragment.class);
    }

    /** A free fortune: 占う on the detail, then the result screen loading that result's page. */
    @Test
    public void freeFortuneOpensItsResultPage() throws Exception {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);
        tapLink(main, "menu-renai_free01");
        waitShown(main, FortuneDetailFragment.class);

        // click waits past the app's double-tap guard; the free menu needs no store step before
        // the result.
        click(main.findViewById(R.id.fortune_menu_do_fortune_img));
        waitShown(main, ResultFragment.class);
        List<String> results = AppServer.results(FortuneSteps.userId());
        assertEquals(1, results.size());
        JSONObject result = new JSONObject(results.get(0));
        assertEquals("renai_free01", result.getString("menu_id"));
        String url = AppHost.webUrl(main.getWindow().getDecorView());
        // Each parameter is checked up to the following "&", so a longer id that merely shares the
        // prefix cannot match.
        assertTrue(url, url.startsWith("https://localhost/app/page.html?page_code=result&result_id="
                + result.getJSONObject("_id").getString("$id") + "&user_id=" + FortuneSteps.userId() + "&"));
        String page = FortuneSteps.page(main);
        // The result page is fetched from the server; a free result must show its first item and
        // no locked block.
        assertTrue(page, page.contains("id=\"item1\""));
        assertFalse(page, page.contains("id=\"locked\""));
    }

    /**
     * The review request on a require_review menu: 後で asks again next time; はい opens the store
     * and is remembered, so neither the menu nor the review book link asks again.
     */
    @Test
    public void reviewRequestIsRememberedOnlyAfterYes() {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);
        // The review text lands in preferences after launch; waiting for it lets the dialog appear
        // on the first menu tap.
        AppHost.waitFor(() -> FortuneSteps.prefs().contains("review_request_text"));

        tapLink(main, "menu-renai_kataomoi");
        waitShown(main, FortuneDetailFragment.class);
        MessageDialogFragment review = dialog(main, "アプリ評価のお願い");
        assertEquals("いつもご利用ありがとうございます。\nよろしければアプリのレビューにご協力ください。", FortuneSteps.message(review));
        // The negative button starts no activity and leaves is_reviewed false, so the dialog shows
        // again on the next visit.
        press(review, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(FortuneSteps.prefs().getBoolean("is_reviewed", false));

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        tapLink(main, "menu-renai_kataomoi");
        waitShown(main, FortuneDetailFragment.class);
        press(dialog(main, "アプリ評価のお願い"), DialogInterface.BUTTON_POSITIVE);
        // The positive button starts a view intent on the market URI of the app's package and sets
        // is_reviewed.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.co.bravazo.android.babylonia", store.getDataString());
        assertTrue(FortuneSteps.prefs().getBoolean("is_reviewed", false));

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        tapLink(main, "menu-renai_kataomoi");
        waitShown(main, FortuneDetailFragment.class);
        // Idling first lets any posted dialog show, so a null below means no dialog rather than
        // not yet.
        AppHost.idle();
        assertNull(FortuneSteps.findDialog(main, "アプリ評価のお願い"));

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        // Only checks that the book link still opens BookFragment once is_reviewed is set.
        tapLink(main, "book-special");
        waitShown(main, BookFragment.class);
    }

    /**
     * Uses String.valueOf so that any adapter item type compares against the name list; an empty
     * adapter gives an empty list.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    /**
     * The id must name a TextView on the current screen.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
