package jp.co.bravazo.android.fortune_app.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.StoreActivity;

import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.LauncherActivity;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.util.UserUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;
import jp.co.bravazo.android.fortune_app.view.dialog.MessageDialogFragment;

/**
 * Steps the fortune job tests share: a user with profiles, the Top page's links fed to the
 * WebView's client as the WebView would, dialogs, list rows and the store's purchase screen.
 */
final class FortuneSteps {

    /** The own profile's nickname. */
    static final String SELF_NAME = "さくら";

    /** The partner's nickname. */
    static final String PARTNER_NAME = "たくや";

    private static long lastClick;

    private FortuneSteps() {
    }

    /**
     * Launches the app with the intent; after the splash has registered the user, gives the user
     * an own profile (and a partner) the way the profile form does (update_*_profile, then the
     * answer written to user.json), then starts the MainActivity the splash asked for.
     */
    static MainActivity startWithProfile(Intent intent, boolean withPartner) {
        return startWithProfile(intent, withPartner, SELF_NAME);
    }

    /** As above, with this nickname for the own profile. */
    static MainActivity startWithProfile(Intent intent, boolean withPartner, String selfName) {
        LauncherActivity launcher = AppHost.launch(intent).get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash started no activity");
        }
        addProfile(true, selfName);
        if (withPartner) {
            addProfile(false, PARTNER_NAME);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.idle();
        return main;
    }

    /** Sends a new own or partner profile as the form does and writes the answer to user.json. */
    static void addProfile(boolean self, String nickname) {
        Context context = RuntimeEnvironment.getApplication();
        ProfileJsonBean profile = new ProfileJsonBean();
        profile.setNickname(nickname);
        profile.setBirthDate(self ? "19950405" : "19930720");
        profile.setSex(self ? 1 : 0);
        profile.setBloodType(self ? 1 : 3);
        profile.setBirthTime("9999");
        profile.setBirthPlace("13");
        if (self) {
            profile.setProfileTrouble(1);
            profile.setProfileKey("self");
        }
        try {
            JSONObject user = UserUtility.updateProfile(context, new UserJsonBean(context), profile, true, self);
            Utility.writeLocalData(user.toString(), context, "user.json");
        } catch (Exception e) {
            throw new AssertionError("profile not registered", e);
        }
    }

    /** The registered user's id. */
    static String userId() {
        return prefs().getString("user_id", "");
    }

    /** The app's preferences. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
    }

    /** Waits until a fragment of this class is on screen and returns it. */
    static <T extends Fragment> T waitShown(MainActivity main, Class<T> type) {
        try {
            AppHost.waitFor(() -> type.isInstance(AppHost.shown(main)));
        } catch (AssertionError e) {
            throw new AssertionError("expected " + type.getSimpleName() + ", " + AppHost.describe(main), e);
        }
        return type.cast(AppHost.shown(main));
    }

    /** The WebView of the screen shown. */
    static WebView webView(MainActivity main) {
        WebView web = AppHost.webView(AppHost.shown(main).getView());
        if (web == null) {
            throw new AssertionError("no WebView on " + AppHost.describe(main));
        }
        return web;
    }

    /** The HTML of the page the screen's WebView loaded, fetched from the server. */
    static String page(MainActivity main) {
        return AppHost.fetch(shadowOf(webView(main)).getLastLoadedUrl());
    }

    /** Taps the link with this id on the shown screen's page: its URL goes to the WebView's client. */
    static void tapLink(MainActivity main, String id) {
        WebView web = webView(main);
        String url = AppHost.pageLink(shadowOf(web).getLastLoadedUrl(), id);
        if (!AppHost.tapLink(web, url)) {
            throw new AssertionError("the app let the WebView load " + url);
        }
    }

    /** Waits for the message dialog with this title and returns it. */
    static MessageDialogFragment dialog(MainActivity main, String title) {
        MessageDialogFragment[] found = new MessageDialogFragment[1];
        try {
            AppHost.waitFor(() -> (found[0] = findDialog(main, title)) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no dialog " + title + ", " + AppHost.describe(main), e);
        }
        return found[0];
    }

    /** The showing message dialog with this title, or null. */
    static MessageDialogFragment findDialog(MainActivity main, String title) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment && f.getArguments() != null
                    && title.equals(f.getArguments().getString("title"))
                    && ((MessageDialogFragment) f).getDialog() != null
                    && ((MessageDialogFragment) f).getDialog().isShowing()) {
                return (MessageDialogFragment) f;
            }
        }
        return null;
    }

    /** The dialog's message. */
    static String message(MessageDialogFragment dialog) {
        return dialog.getArguments().getString("message");
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog. */
    static void press(MessageDialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    /** Presses the positive button of the dialog with this title. */
    static void ok(MainActivity main, String title) {
        press(dialog(main, title), DialogInterface.BUTTON_POSITIVE);
    }

    /** Clicks a view, past the app's one-second guard against double taps. */
    static void click(View view) {
        long wait = lastClick + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        lastClick = System.currentTimeMillis();
        if (!view.performClick()) {
            throw new AssertionError("the view has no click listener");
        }
        AppHost.idle();
    }

    /** The row view of a list's entry, as the list's adapter makes it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of the list. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        AppHost.idle();
    }

    /**
     * The store's purchase screen: waits for the buy intent the app starts, lets the store
     * activity answer and hands its result back to the app's activity, as Android does.
     */
    static void completeStore(MainActivity main) {
        Intent[] buy = new Intent[1];
        AppHost.waitFor(() -> (buy[0] = shadowOf(main).getNextStartedActivity()) != null);
        if (!StoreActivity.class.getName().equals(buy[0].getComponent().getClassName())) {
            throw new AssertionError("not the store: " + buy[0]);
        }
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, buy[0]).setup().get();
        shadowOf(main).receiveResult(buy[0], shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        AppHost.idle();
    }
}
