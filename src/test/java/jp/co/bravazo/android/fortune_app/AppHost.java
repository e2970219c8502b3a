package jp.co.bravazo.android.fortune_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.LauncherActivity;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.json.ProfileJsonBean;
import jp.co.bravazo.android.fortune_app.json.UserJsonBean;
import jp.co.bravazo.android.fortune_app.restore.db.FortuneDbOpenHelper;
import jp.co.bravazo.android.fortune_app.util.BravazoServerException;
import jp.co.bravazo.android.fortune_app.util.UserUtility;
import jp.co.bravazo.android.fortune_app.util.Utility;

/**
 * The host's part under Robolectric: starts the server replacement, sends the launcher intent to
 * LauncherActivity, runs the main looper while the app's own threads work, and follows the
 * MainActivity that the splash starts.
 */
public final class AppHost {

    private AppHost() {
    }

    /** The launcher intent, as the home screen sends it. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** A VIEW intent, as a link or a notification sends it. */
    public static Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Starts LauncherActivity with the intent and runs the splash setup to its end. */
    public static ActivityController<LauncherActivity> launch(Intent intent) {
        AppServer.ensureStarted();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        LauncherActivity activity = launcher.get();
        waitFor(() -> activity.isFinishing()
                || !activity.getSupportFragmentManager().getFragments().isEmpty());
        return launcher;
    }

    /** Launches the app and follows the MainActivity that the splash starts. */
    public static MainActivity start(Intent intent) {
        LauncherActivity launcher = launch(intent).get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash started no activity: " + texts(launcher.getWindow().getDecorView()));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Runs what the app's threads posted to the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a short while, for work that posts nothing to wait on. */
    public static void idle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The fragment on screen. */
    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** The header's title. */
    public static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.view_header_title)).getText().toString();
    }

    /** The URL the screen's WebView loaded last, or null. */
    public static String webUrl(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (v instanceof WebView) {
                return shadowOf((WebView) v).getLastLoadedUrl();
            }
        }
        return null;
    }

    /** The texts shown in the view tree, in order. */
    public static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** What the screen shows: fragment, header title, visible texts and the WebView's URL. */
    public static String describe(MainActivity main) {
        Fragment fragment = shown(main);
        View header = main.findViewById(R.id.header);
        return "screen: " + (fragment == null ? "none" : fragment.getClass().getSimpleName())
                + "\nheader: " + (header.getVisibility() == View.VISIBLE ? title(main) : "(hidden)")
                + "\ntexts: " + texts(main.findViewById(R.id.main_fragment))
                + "\nweb: " + webUrl(main.getWindow().getDecorView());
    }

    /**
     * Launches the app as a user who has finished onboarding and returns the MainActivity on Top:
     * the first launch registers the user, the self profile is sent as the profile input screen
     * sends it (UserUtility.updateProfile, its answer saved as user.json), then the app is
     * launched again.
     */
    public static MainActivity startRegistered() {
        launch(launcherIntent());
        Context app = RuntimeEnvironment.getApplication();
        ProfileJsonBean self = new ProfileJsonBean();
        self.setNickname("はなこ");
        self.setLastNameKanji("山田");
        self.setFirstNameKanji("花子");
        self.setLastNameKana("やまだ");
        self.setFirstNameKana("はなこ");
        self.setBirthDate("19900115");
        self.setBirthTime("9999");
        self.setBirthPlace("13");
        self.setSex(1);
        self.setBloodType(1);
        self.setProfileTrouble(1);
        try {
            JSONObject user = UserUtility.updateProfile(app, new UserJsonBean(app), self, true, true);
            Utility.writeLocalData(user.toString(), app, "user.json");
        } catch (BravazoServerException e) {
            throw new AssertionError(e);
        }
        return start(launcherIntent());
    }

    /** The dialogs shown now: those of the activity and of its fragments' child managers. */
    public static List<DialogFragment> dialogs(FragmentActivity activity) {
        List<DialogFragment> out = new ArrayList<>();
        collectDialogs(activity.getSupportFragmentManager(), out);
        return out;
    }

    /** The shown AlertDialog whose message contains the text, or null. */
    public static AlertDialog alert(FragmentActivity activity, String text) {
        for (DialogFragment d : dialogs(activity)) {
            if (d.getDialog() instanceof AlertDialog && d.getDialog().isShowing()) {
                AlertDialog alert = (AlertDialog) d.getDialog();
                CharSequence message = shadowOf(alert).getMessage();
                if (message != null && message.toString().contains(text)) {
                    return alert;
                }
            }
        }
        return null;
    }

    /** Waits for the AlertDialog whose message contains the text and presses its button (DialogInterface.BUTTON_*). */
    public static void press(FragmentActivity activity, String text, int button) {
        waitFor(() -> alert(activity, text) != null);
        alert(activity, text).getButton(button).performClick();
        idle();
    }

    /**
     * The href of the link with id "link-&lt;linkId&gt;" in the page at the URL, fetched from the
     * server replacement as the WebView would load it.
     */
    public static String pageLink(String url, String linkId) {
        String html = fetch(url);
        Matcher m = Pattern.compile("id=\"link-" + Pattern.quote(linkId) + "\" href=\"([^\"]*)\"").matcher(html);
        if (!m.find()) {
            throw new AssertionError("no link " + linkId + " in " + url + ":\n" + html);
        }
        return m.group(1);
    }

    /** The page at the URL, fetched from the server replacement as the WebView would load it. */
    public static String fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError("cannot fetch " + url, e);
        }
    }

    /** The screen's WebView, or null. */
    public static WebView webView(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (v instanceof WebView) {
                return (WebView) v;
            }
        }
        return null;
    }

    /** Hands a link the user tapped in the WebView to its WebViewClient, as the WebView does; true when the client took it. */
    public static boolean tapLink(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        idle();
        return taken;
    }

    /**
     * Drops the legacy database helper the app keeps in a static field. Each test is a fresh
     * install, but that field outlives a test in this JVM and keeps the previous test's
     * bravazo_fortune_db (rows included) for the next one; call before a test uses the database.
     */
    public static void freshLegacyDb() {
        try {
            Field field = FortuneDbOpenHelper.class.getDeclaredField("instance");
            field.setAccessible(true);
            SQLiteOpenHelper old = (SQLiteOpenHelper) field.get(null);
            if (old != null) {
                old.close();
            }
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void collectDialogs(FragmentManager fm, List<DialogFragment> out) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment) {
                out.add((DialogFragment) f);
            }
            if (f.isAdded()) {
                collectDialogs(f.getChildFragmentManager(), out);
            }
        }
    }

    private static void collect(View view, List<View> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
