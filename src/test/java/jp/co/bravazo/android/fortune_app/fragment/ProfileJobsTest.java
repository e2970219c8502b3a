/*
 * Runs profile jobs end to end in the app, with AppServer standing in for the backend, and checks
 * both the recorded request parameters and the app's saved state. registerSelf is the shared
 * setup: it fills the onboarding form through the same pickers a user would use, presses OK and
 * waits for Top. The edit and partner tests start from there and reach Settings through the
 * header. The static helpers are also used by ProfileInputChecksTest. Each UI action is followed
 * by AppHost.idle so queued work runs before the next assertion. tapOk keeps a timestamp in a
 * static field, so its spacing applies across calls and across tests in one JVM.
 */
package jp.co.bravazo.android.fortune_app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.Utility;

/**
 * Profile jobs from their start in the running app: the own profile from onboarding, its edit from
 * Settings, and partners added, edited and deleted from Settings' list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Server paths whose recorded requests the tests count and inspect.
     */
    private static final String SELF = "/user/update_self_profile.html";
    private static final String PARTNER = "/user/update_partner_profile.html";
    private static final String DELETE = "/user/delete_partner_profile.html";

    @Test
    public void ownProfileIsCreatedFromOnboarding() throws Exception {
        MainActivity main = registerSelf();

        Map<String, String> sent = AppServer.lastParams(SELF);
        // "19900105" comes from pickDate(1990, 1, 5) and "0705" from updateTime(7, 5) in
        // registerSelf; is_new is "yes" for the first registration.
        assertEquals(Arrays.asList("たろう", "19900105", "0705", "16", "2", "female", "4", "yes", "self"),
                Arrays.asList(sent.get("name"), sent.get("birthday"), sent.get("birth_time"), sent.get("birth_place"),
                        sent.get("blood_type"), sent.get("sex"), sent.get("trouble"), sent.get("is_new"), sent.get("key")));
        // Reads the local file as well as the in-memory bean, so both the saved copy and the live
        // copy are checked.
        UserJsonBean saved = new UserJsonBean(new JSONObject(Utility.loadLocalData(main, "user.json")));
        assertEquals("たろう", saved.getSelfProfile().getNickname());
        assertEquals("たろう", main.getUserBean().getSelfProfile().getNickname());
        assertEquals("プロフィールを登録しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownProfileIsEditedFromSettings() throws Exception {
        MainActivity main = registerSelf();
        click(((ViewGroup) main.findViewById(R.id.view_header_right)).getChildAt(0));
        tapRow(main, "あなたの情報");
        View form = AppHost.shown(main).getView();
        assertTrue(AppHost.shown(main) instanceof ProfileInputFragment);
        assertEquals("たろう", text(form, R.id.nickname));
        assertEquals("1990年01月05日", text(form, R.id.birth_date));
        assertEquals("東京都", text(form, R.id.birth_place));
        click(form.findViewById(R.id.birth_place));
        // The place picker opens with the saved entry checked. It is dismissed without a choice,
        // so the field keeps 東京都.
        assertEquals(12, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(form, R.id.nickname, "じろう");
        click(form.findViewById(R.id.time_unknown));
        click(form.findViewById(R.id.place_other));
        pressOk(main, SELF);

        Map<String, String> sent = AppServer.lastParams(SELF);
        // is_new turns to "no" for an edit; the unknown time and place go out as "9999" and "99".
        assertEquals(Arrays.asList("じろう", "19900105", "9999", "99", "no"), Arrays.asList(sent.get("name"),
                sent.get("birthday"), sent.get("birth_time"), sent.get("birth_place"), sent.get("is_new")));
        assertTrue(AppHost.describe(main), AppHost.shown(main) instanceof SettingFragment);
        assertEquals("じろう", main.getUserBean().getSelfProfile().getNickname());
        assertEquals("プロフィールを更新しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void partnersAreAddedEditedAndDeletedFromTheList() throws Exception {
        MainActivity main = registerSelf();
        click(((ViewGroup) main.findViewById(R.id.view_header_right)).getChildAt(0));
        tapRow(main, "お相手の情報");
        assertEquals("プロフィール一覧", AppHost.title(main));

        // On the partner list, the same header slot opens an empty partner form.
        click(((ViewGroup) main.findViewById(R.id.view_header_right)).getChildAt(0));
        View form = AppHost.shown(main).getView();
        // The partner form hides the trouble area, so unlike registerSelf there is nothing to pick
        // there.
        assertEquals(View.GONE, form.findViewById(R.id.profile_trouble_area).getVisibility());
        type(form, R.id.nickname, "はなこ");
        pickDate(form, 1992, 3, 4);
        click(form.findViewById(R.id.time_unknown));
        pick(form, R.id.birth_place, "沖縄県");
        pick(form, R.id.blood_type, "O型");
        click(form.findViewById(R.id.man));
        pressOk(main, PARTNER);
        // The place picked as 沖縄県 is sent, and then saved locally, as "81".
        assertEquals(Arrays.asList("yes", "81"),
                Arrays.asList(AppServer.lastParams(PARTNER).get("is_new"), AppServer.lastParams(PARTNER).get("birth_place")));
        UserJsonBean saved = new UserJsonBean(new JSONObject(Utility.loadLocalData(main, "user.json")));
        assertEquals("81", saved.getPartnerProfile().get(0).getBirthPlace());
        // The partner's key is kept so the test can check that the edit and the delete target the
        // same profile.
        String key = main.getUserBean().getPartnerProfile().get(0).getProfileKey();
        assertEquals(Arrays.asList("はなこ"), rows(main));

        tapRow(main, "はなこ");
        form = AppHost.shown(main).getView();
        assertEquals("O型", text(form, R.id.blood_type));
        type(form, R.id.nickname, "はな");
        pressOk(main, PARTNER);
        // An edit sends the existing key with is_new "no" rather than creating a second partner.
        assertEquals(Arrays.asList(key, "no"),
                Arrays.asList(AppServer.lastParams(PARTNER).get("key"), AppServer.lastParams(PARTNER).get("is_new")));
        assertEquals(Arrays.asList("はな"), rows(main));

        ListView list = main.findViewById(R.id.listview_partner);
        // Calls the list's long-click listener directly for the first row, then confirms the
        // dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion finishes only after the server answers; the toast marks that point.
        AppHost.waitFor(() -> "削除しました。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(key, AppServer.lastParams(DELETE).get("key"));
        assertEquals(Arrays.asList(), rows(main));
        // Both the shown list and the bean must be empty.
        assertEquals(0, main.getUserBean().getPartnerProfile().size());
    }

    /**
     * A new user's way to a profile: onboarding's third page, the form filled through its pickers,
     * OK, and Top once the server has answered.
     */
    static MainActivity registerSelf() {
        MainActivity main = AppHost.start(AppHost.launcherIntent());
        View form = openOwnForm(main);
        type(form, R.id.nickname, "たろう");
        pickDate(form, 1990, 1, 5);
        click(form.findViewById(R.id.birth_time));
        // The time picker is the latest dialog once the birth-time field has been clicked.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(form, R.id.birth_place, "東京都");
        pick(form, R.id.blood_type, "B型");
        click(form.findViewById(R.id.woman));
        // Only the own-profile form has the trouble field, so it is picked last here.
        pick(form, R.id.trouble, "片思い中");
        pressOk(main, SELF);
        assertTrue(AppHost.describe(main), AppHost.shown(main) instanceof TopFragment);
        return main;
    }

    /** Swipes onboarding to its third page and presses its button; returns the form's view. */
    static View openOwnForm(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        // Index 2 is onboarding's third page.
        pager.setCurrentItem(2);
        AppHost.idle();
        View button = null;
        // The pager holds several pages as children; the button is taken from a child where it is
        // visible.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(R.id.toProfile_btn);
            if (b != null && b.getVisibility() == View.VISIBLE) {
                button = b;
            }
        }
        click(button);
        assertTrue(AppHost.describe(main), AppHost.shown(main) instanceof ProfileInputFragment);
        return AppHost.shown(main).getView();
    }

    static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    /**
     * Sets the text directly, with no key events and no idle.
     */
    static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Opens the date picker from the birthday field, sets the date (month from 1) and presses OK. */
    static void pickDate(View form, int year, int month, int day) {
        click(form.findViewById(R.id.birth_date));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so pickDate(1990, 1, 5) sets month 0, January.
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Opens the field's list dialog, taps the entry and presses OK where the list has one. */
    static void pick(View form, int id, String entry) {
        click(form.findViewById(id));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        int position = -1;
        // Takes the index of the entry whose text equals the label, comparing every item.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                position = i;
            }
        }
        shadowOf(dialog).clickOnItem(position);
        // A single-choice list needs OK to confirm the tap; a plain list closes on the tap alone.
        if (list.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppHost.idle();
        // The field must show the chosen entry, which proves the pick was applied.
        assertEquals(entry, text(form, id));
    }

    /**
     * Time of the last OK tap. It is static, so the spacing holds across calls and tests.
     */
    private static long lastOk;

    /** Taps the form's OK once the app's one-second guard against double taps lets it through. */
    static void tapOk(MainActivity main) {
        // Waits until 1.1 s have passed since the previous tap, 100 ms beyond the app's one-second
        // guard, so the tap isn't dropped as a double tap.
        AppHost.waitFor(() -> System.currentTimeMillis() - lastOk > 1100);
        lastOk = System.currentTimeMillis();
        click(AppHost.shown(main).getView().findViewById(R.id.btn_profile_input_ok));
    }

    /** Taps OK and waits for the server's answer and the screen that follows the form. */
    static void pressOk(MainActivity main, String path) {
        // Baseline count. The wait below needs both a new request and the form gone, so neither an
        // old request nor an unsent form ends it early.
        int sent = AppServer.requests(path).size();
        tapOk(main);
        AppHost.waitFor(() -> AppServer.requests(path).size() > sent
                && !(AppHost.shown(main) instanceof ProfileInputFragment));
        // Runs the work queued by the screen change before the caller asserts.
        AppHost.idle();
    }

    /** Taps the list row showing the text, as a finger on the row does. */
    static void tapRow(MainActivity main, String label) {
        // Searches every view under the main fragment in tree order; the first TextView whose text
        // equals the label wins.
        for (View v : views(main.findViewById(R.id.main_fragment))) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                View row = v;
                // Climbs from the text view to the list's direct child, which is the row, so the
                // position is the row's and not that of a view inside it.
                while (!(row.getParent() instanceof AbsListView)) {
                    row = (View) row.getParent();
                }
                AbsListView list = (AbsListView) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                AppHost.idle();
                return;
            }
        }
        // Includes AppHost's description of the screen so a failure shows what was on it.
        throw new AssertionError("no row " + label + ": " + AppHost.describe(main));
    }

    /** The partner list's rows as shown. */
    static List<String> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.listview_partner);
        return AppHost.texts(list);
    }

    /**
     * Collects the root first and then each child's subtree in child order, depth first.
     */
    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
