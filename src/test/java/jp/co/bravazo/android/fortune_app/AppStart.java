package jp.co.bravazo.android.fortune_app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravazo.android.fortune_app.activity.MainActivity;

/**
 * Starts the app as Android would, under Robolectric: the launcher intent to LauncherActivity, the
 * splash setup against the server replacement, then the MainActivity it starts; prints what the
 * screen shows. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity main = AppHost.start(AppHost.launcherIntent());
        System.out.println(AppHost.describe(main));
    }
}
