/*
 * Exercises the book screens that open from Top's links, each test starting with
 * FortuneSteps.startWithProfile and waiting for each screen with waitShown. What the screen shows
 * (titles, rows, dialogs, the result URL) is checked against what AppServer recorded, namely read
 * flags through bookReads and saved results through results, whose index 0 is read as the latest
 * result. The third test calls the fragment's callbacks directly to feed in a refused result and a
 * late read-flag answer. The titles helper gathers the row texts of the book list.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.click;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.dialog;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.row;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.startWithProfile;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.tapLink;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.tapRow;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.userId;
import static jp.co.bravazo.android.fortune_app.fragment.FortuneSteps.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.view.dialog.ProgressDialogFragment;

/**
 * The book from Top's links: its entries; a published one is marked read and gives its fortune
 * (one person) or the partner choice (two), then the result; one still to come shows Coming Soon
 * with its date (Japan's day, as the server gives it).
 */
@RunWith(RobolectricTestRunner.class)
public class BookJobsTest {

    /** open_book: the entries by date; the published ones give their results, marked read. */
    @Test
    public void bookGivesPublishedFortunes() throws Exception {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), true);
        waitShown(main, TopFragment.class);

        tapLink(main, "book-letters");
        waitShown(main, BookFragment.class);
        assertEquals("あなただけの鑑定書", AppHost.title(main));
        // The ad view is expected visible on the book screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.adfurikun).getVisibility());
        // The third entry is not published yet and carries its date in the title prefix.
        assertEquals(List.of("第一の手紙 出逢いの季節", "第二の手紙 ふたりの縁",
                "【01/15公開】第三の手紙 未来への扉"), titles(main));

        // The first entry is a one-person fortune, so a tap goes straight to its result.
        tapRow(main.findViewById(R.id.book_list), 0);
        waitShown(main, ResultFragment.class);
        // The tap alone marks the entry read on the server.
        assertEquals(Set.of("book_letter01"), AppServer.bookReads(userId()));
        JSONObject first = new JSONObject(AppServer.results(userId()).get(0));
        assertEquals("book_letter01", first.getString("menu_id"));
        String url = AppHost.webUrl(main.getWindow().getDecorView());
        // The trailing "&" makes the check fail for a different id that merely starts with this
        // one.
        assertTrue(url, url.contains("page_code=book&result_id=" + first.getJSONObject("_id").getString("$id") + "&"));

        main.onBackPressed();
        waitShown(main, BookFragment.class);
        // The second entry needs a partner, so it opens the partner choice, and it is already
        // marked read at that point.
        tapRow(main.findViewById(R.id.book_list), 1);
        waitShown(main, BookSelectPartnerFragment.class);
        assertEquals(Set.of("book_letter01", "book_letter02"), AppServer.bookReads(userId()));
        Spinner partner = main.findViewById(R.id.buy_fortune_spinner_partner);
        // The partner set up by startWithProfile is preselected.
        assertEquals(FortuneSteps.PARTNER_NAME, String.valueOf(partner.getSelectedItem()));
        click(main.findViewById(R.id.iv_select_partner_do_fortune));
        waitShown(main, ResultFragment.class);
        JSONObject second = new JSONObject(AppServer.results(userId()).get(0));
        assertEquals("book_letter02", second.getString("menu_id"));
        // The result's y_profile must be the chosen partner.
        assertEquals(FortuneSteps.PARTNER_NAME, second.getJSONObject("y_profile").getString("name"));
        url = AppHost.webUrl(main.getWindow().getDecorView());
        assertTrue(url, url.contains("result_id=" + second.getJSONObject("_id").getString("$id") + "&"));
    }

    /** open_book_menu_schedule lists what is still to come; a tap tells its date. */
    @Test
    public void scheduleShowsComingSoonWithDate() {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), false);
        waitShown(main, TopFragment.class);

        tapLink(main, "book-schedule");
        waitShown(main, BookFragment.class);
        // The schedule link opens the same BookFragment under another title, listing only entries
        // still to come.
        assertEquals("予告", AppHost.title(main));
        assertEquals(List.of("【01/15公開】第三の手紙 未来への扉",
                "【12/24公開】特別な鑑定 運命の日"), titles(main));

        tapRow(main.findViewById(R.id.book_list), 0);
        // The dialog's date is the same 01/15 as the entry's title prefix.
        assertEquals("このメニューは01/15に閲覧可能になります。楽しみに待っていてください。",
                FortuneSteps.message(dialog(main, "Coming Soon!")));
        // Tapping an entry still to come marks nothing read.
        assertTrue(AppServer.bookReads(userId()).isEmpty());
        FortuneSteps.ok(main, "Coming Soon!");

        // The right header slot stays empty here, and the left one leads back to Top.
        ImageView right = (ImageView) ((ViewGroup) main.findViewById(R.id.view_header_right)).getChildAt(0);
        assertNull(right.getDrawable());
        click(((ViewGroup) main.findViewById(R.id.view_header_left)).getChildAt(0));
        waitShown(main, TopFragment.class);
    }

    /**
     * A result without permission closes the progress: on the book, and on the partner choice
     * with the failure told; a read-flag answer that comes after the book was left is dropped.
     */
    @Test
    public void resultsWithoutPermissionCloseTheProgress() throws Exception {
        MainActivity main = startWithProfile(AppHost.launcherIntent(), true);
        waitShown(main, TopFragment.class);
        tapLink(main, "book-letters");
        BookFragment book = waitShown(main, BookFragment.class);
        // The private method is called by reflection to put up the progress dialog as a real
        // request would.
        ReflectionHelpers.callInstanceMethod(book, "showDivineProgressDialog");
        AppHost.idle();
        // A refused answer handed straight to the fragment must still take the progress dialog
        // down.
        book.onGetDivine(new JSONObject().put("menu_id", "book_letter01").put("has_permission", false).toString());
        AppHost.idle();
        assertTrue(AppHost.dialogs(main).stream().noneMatch(d -> d instanceof ProgressDialogFragment));

        main.onBackPressed();
        waitShown(main, TopFragment.class);
        // The fragment is no longer shown when this answer arrives, and the call must return
        // without throwing.
        book.onUpdateBookReadFlagFinish(new JSONObject(), "");

        // Opens the partner choice directly for menu "aisyo_futari" on the book's stack.
        main.startBookSelectPartnerFragment("aisyo_futari", "STACK_TAG_BOOK");
        waitShown(main, BookSelectPartnerFragment.class);
        click(main.findViewById(R.id.iv_select_partner_do_fortune));
        // Without permission the fortune fails with this dialog, and no progress dialog may
        // remain.
        assertEquals("鑑定に失敗しました。\n電波の良いところで再度お試しください。", FortuneSteps.message(dialog(main, "鑑定失敗")));
        assertTrue(AppHost.dialogs(main).stream().noneMatch(d -> d instanceof ProgressDialogFragment));
    }

    /** The rows' titles. */
    private static List<String> titles(MainActivity main) {
        ListView list = main.findViewById(R.id.book_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is taken through FortuneSteps.row and its book_title text is read.
            titles.add(((TextView) row(list, i).findViewById(R.id.book_title)).getText().toString());
        }
        return titles;
    }
}
