/*
 * Sends data messages straight to a newly created FCMService and checks what the notification
 * manager, the started intents and the analytics events show. Plain notices of types 0, 1 and 1000
 * are posted under an id equal to their type, and an unknown type posts nothing. Type 3 posts
 * nothing; instead it makes Top show a dialog on the next start, once, and only while its start
 * and end dates include now. layout_type 3000 to 3003 fetch both images from the local server,
 * pick one of four notification layouts, and give a tap that opens the menu. Every test reads the
 * shared manager and its shadow, and starts from a freshly reset legacy database.
 */
package jp.co.bravazo.android.fortune_app.util.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import appserver.AppServer;
import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.AppHost;
import jp.co.bravazo.android.fortune_app.activity.LauncherActivity;
import jp.co.bravazo.android.fortune_app.activity.MainActivity;
import jp.co.bravazo.android.fortune_app.fragment.TopFragment;

/**
 * Pushes delivered to FCMService as the push service delivers them (J26): text notices, the app
 * link Top then offers (J17), and the notifications with images whose tap carries the deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager the service posts to, so its shadow sees every notification the tests cause.
     */
    private final NotificationManager manager =
            (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void freshInstall() {
        AppHost.freshLegacyDb();
    }

    @Test
    public void noticesOfType0And1And1000ArePostedWithWhatTheirTapOpens() {
        push("type", "0", "message", "新しいお知らせ");
        // The notice is found under id 0, its type.
        Notification notice = notifications.getNotification(0);
        assertEquals("占い", shadowOf(notice).getContentTitle().toString());
        assertEquals("新しいお知らせ", shadowOf(notice).getContentText().toString());
        assertEquals("お知らせがあります。", notice.tickerText.toString());
        // getSavedIntent gives the intent the PendingIntent would start when tapped.
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), opens.getComponent().getClassName());
        // A plain notice opens the launcher with no "key" extra.
        assertNull(opens.getStringExtra("key"));

        push("type", "1", "message", "新しいバージョンがあります");
        Notification update = notifications.getNotification(1);
        assertEquals("新しいバージョンがあります", shadowOf(update).getContentText().toString());
        assertEquals("アップデートがあります。", update.tickerText.toString());
        Intent store = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // An update notice opens this app's store listing instead of the app.
        assertEquals("market://details?id=jp.co.bravazo.android.babylonia", store.getDataString());

        push("type", "1000", "message", "あなたへの手紙が届きました");
        Notification letter = notifications.getNotification(1000);
        assertEquals("あなたへの手紙が届きました", shadowOf(letter).getContentText().toString());
        // For type 1000 the ticker is the app's title instead of a fixed notice text.
        assertEquals("占い", letter.tickerText.toString());
        Intent launch = shadowOf(letter.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("letter", launch.getStringExtra("key"));
        // The letter's tap starts the app, which tells analytics it was opened from the letter.
        AppHost.launch(launch);
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        Pair<String, Bundle> opened = events.get(events.size() - 1);
        assertEquals("アプリ起動", opened.first);
        assertEquals("letter", opened.second.getString("label"));

        assertEquals(3, notifications.size());
        push("type", "7", "message", "知らない種類");
        // The unknown type 7 leaves the count at three.
        assertEquals(3, notifications.size());
    }

    @Test
    public void appLinkPushIsOfferedOnTopOnceWithinItsDates() {
        MainActivity main = AppHost.startRegistered();
        assertTrue(AppHost.dialogs(main).isEmpty());
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
        // The dates are set relative to now in "yyyy/MM/dd HH:mm", so a window from one day before
        // to one day after always includes the test's run time.
        LocalDateTime now = LocalDateTime.now();

        push("type", "3", "package", "jp.example.other", "message", "姉妹アプリのご紹介",
                "s_d", now.minusDays(1).format(format), "e_d", now.plusDays(1).format(format));
        // An app-link push posts no notification; it is kept for Top instead.
        assertEquals(0, notifications.size());
        // Restarting from the launcher is what makes Top offer the stored link.
        main = AppHost.start(AppHost.launcherIntent());
        assertEquals(TopFragment.class, AppHost.shown(main).getClass());
        assertEquals("アプリを見る", AppHost.alert(main, "姉妹アプリのご紹介").getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("閉じる", AppHost.alert(main, "姉妹アプリのご紹介").getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The positive button opens the store page of the pushed package and records an analytics
        // event.
        AppHost.press(main, "姉妹アプリのご紹介", DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=jp.example.other", store.getDataString());
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        assertEquals("他アプリ紹介", events.get(events.size() - 1).first);

        main = AppHost.start(AppHost.launcherIntent());
        // A second start shows no dialog, so the link is offered once.
        assertTrue(AppHost.dialogs(main).isEmpty());

        // A link whose dates have not begun is kept, not offered.
        push("type", "3", "package", "jp.example.later", "message", "近日公開のアプリ",
                "s_d", now.plusDays(1).format(format), "e_d", now.plusDays(2).format(format));
        // With a window that starts tomorrow, starting the app shows nothing.
        main = AppHost.start(AppHost.launcherIntent());
        assertTrue(AppHost.dialogs(main).isEmpty());
    }

    @Test
    public void imagePushesPostTheirLayoutWithTheServersImagesAndTapOpensTheMenu() throws Exception {
        // The layout at index i is expected for layout_type 3000 + i.
        int[] layouts = {R.layout.layout_notification_text_only, R.layout.layout_notification_up_image,
                R.layout.layout_notification_low_image, R.layout.layout_notification_double_image};
        for (int i = 0; i < layouts.length; i++) {
            // Clearing every notification each round lets the check below find only this round's
            // notification, at index 0.
            manager.cancelAll();
            // Each round uses new image paths, so the server's request count for each must be
            // exactly one. The text-only layout also fetches both images.
            String first = "/images/first" + i + ".png";
            String second = "/images/second" + i + ".png";
            push("layout_type", String.valueOf(3000 + i), "message", "新メニューのお知らせ" + i, "menu_id", "renai_kataomoi",
                    "image_url1", "https://localhost" + first, "image_url2", "https://localhost" + second);
            // The notification may not be posted by the time push returns, so the test waits until
            // exactly one is.
            AppHost.waitFor(() -> notifications.size() == 1);
            assertEquals(1, AppServer.requests(first).size());
            assertEquals(1, AppServer.requests(second).size());

            Notification notice = notifications.getAllNotifications().get(0);
            assertEquals("新メニューのお知らせ" + i, shadowOf(notice).getContentText().toString());
            assertEquals(layouts[i], notice.bigContentView.getLayoutId());
            // Inflating the big view into a FrameLayout lets the test read the views the
            // notification would show.
            View shown = notice.bigContentView.apply(app, new FrameLayout(app));
            assertEquals("新メニューのお知らせ" + i, ((TextView) shown.findViewById(R.id.tv_notification)).getText().toString());
            for (int image : new int[] {R.id.iv_notification_1, R.id.iv_notification_2}) {
                ImageView view = shown.findViewById(image);
                // A layout without one of the image views skips that check; any image view present
                // must hold a loaded bitmap.
                if (view != null) {
                    assertTrue(view.getDrawable() instanceof BitmapDrawable);
                    assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
                }
            }

            // Sending the PendingIntent stands for the user's tap.
            notice.contentIntent.send();
            Intent tapped = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tapped.getAction());
            // The tap starts a VIEW intent on the app's launch scheme that carries the open_menu
            // operation and the menu id.
            assertEquals("fapp0023://launch?operation=open_menu&menu_id=renai_kataomoi", tapped.getDataString());
        }
    }

    /** Delivers a push with the data pairs to FCMService as the push service does. */
    private static void push(String... pairs) {
        // pairs alternate key and value. For example, ("type", "0", "message", "m") gives {type=0,
        // message=m}. An odd count throws on the missing value, and a repeated key keeps its last
        // value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        // A new service is created for each push, as in SettingJobsTest.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        // Idling runs the work the service posted before the caller asserts.
        AppHost.idle();
    }
}
