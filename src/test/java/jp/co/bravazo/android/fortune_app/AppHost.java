package jp.co.bravazo.android.fortune_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.activity.LauncherActivity;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;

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
