/*
 * Turns incoming Firebase push messages into status-bar notifications or stored preferences,
 * reading every decision from the message's data map. onMessageReceived first honours the
 * "c2dm_enable" preference. It then sends any message whose "layout_type" is 3000 or more to
 * createNotification, which downloads up to two images on its own thread and passes them to
 * doNotificationImage with a layout chosen by getNotificationLayoutId. Other messages are routed
 * by "type": the app-link type only writes preferences through updateAppLinkInfo, while the
 * default, update and letter types get a PendingIntent and ticker that doNotification shows as a
 * text notification. Both display methods obtain their NotificationManager through
 * NotificationHelper, whose constructor prepares the channel used on Android 8.0 and later.
 */
package jp.co.bravazo.android.fortune_app.util.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import jp.co.bravazo.android.fortune_app.activity.LauncherActivity;
import jp.co.bravazo.android.fortune_app.activity.MainApplication;
import jp.co.bravazo.android.fortune_app.util.DebugLogger;
import jp.co.bravazo.android.fortune_app.util.IntegerUtility;
import jp.co.bravazo.android.fortune_app.util.StringUtility;
import jp.maio.sdk.android.R;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = FCMService.class.getSimpleName();

    /**
     * 新規のGoogleRegistrationIDを受信したとき or リフレッシュ
     *
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }


    /**
     * 通知タイプ
     */
    public static final int NOTIFY_DEFAULT = 0;
    public static final int NOTIFY_UPDATE = 1;
    public static final int NOTIFY_APP_LINK = 3;
    /**
     * Letter message type. Besides matching the "type" field, it is the request code of the letter
     * PendingIntent and the exclusive upper bound of the random notification id in
     * doNotificationImage, so image notifications get ids 0 to 999.
     */
    private static final int NOTIFICATION_LETTER = 1000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getFrom();


        Map<String, String> data = remoteMessage.getData();

        DebugLogger.d(TAG + "#onMessageReceived", "data[" + data + "]");

        Context context = getApplicationContext();

        // The same preference file supplies the on/off flag that
        // NotificationUtility.sendRegistrationId reports to the server. Notifications stay enabled
        // while "c2dm_enable" has never been written; only an explicit false stops processing
        // here.
        SharedPreferences pref = getSharedPreferences("fortune_pref", MODE_PRIVATE);

        // 設定がOFFなら終わる
        if (pref.contains("c2dm_enable") && !pref.getBoolean("c2dm_enable", true)) {
            Log.d(TAG, "PUSH通知を受け取ったが、通知設定がOFFなので終了。");
            return;
        }

        // A missing "type" means NOTIFY_DEFAULT. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        int type = NOTIFY_DEFAULT;
        if (data.get("type") != null) {
            type = Integer.parseInt(data.get("type"));
        }

        // The layout check runs before the type switch, so a message with layout_type 3001 and
        // type 1 becomes an image notification and its type is never looked at. This also holds
        // for the app-link type, whose data is then not stored.
        int layoutType = IntegerUtility.parseInt(data.get("layout_type"));
        // 3000以上は画像付き通知
        if (layoutType >= 3000) {
            createNotification(data);
            return;
        }

        // Each case that shows a notification fills intent and ticker; the cases that return early
        // leave them unused.
        PendingIntent intent = null;
        String ticker = "";
        switch (type) {
            case NOTIFY_DEFAULT:
                // Opens LauncherActivity with request code 0 and no extras.
                intent = PendingIntent.getActivity(context, 0, new Intent(context, LauncherActivity.class), 0);
                ticker = "お知らせがあります。";
                break;
            case NOTIFY_UPDATE:
                // Opens the store listing for the package named in the app_package string
                // resource. NEW_TASK is set because the intent starts from a notification rather
                // than from an activity.
                Intent newIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + context.getResources().getString(jp.co.bravazo.android.babylonia.R.string.app_package)));
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = PendingIntent.getActivity(context, 0, newIntent, 0);
                ticker = "アップデートがあります。";
                break;
            case NOTIFY_APP_LINK:
                // No notification is shown for this type; the fields are only stored, and s_d and
                // e_d are passed along unchecked.
                String packageName = data.get("package");
                String msg = data.get("message");
                String s_d = data.get("s_d");
                String e_d = data.get("e_d");
                updateAppLinkInfo(context, packageName, msg, s_d, e_d);
                return;
            // The letter intent targets the same LauncherActivity as the default case.
            // PendingIntent matching ignores extras, so with request code 0 it could resolve to
            // the default PendingIntent without the "key"="letter" extra; using request code 1000
            // keeps the two separate.
            case NOTIFICATION_LETTER:
                DebugLogger.d(TAG + "#onMessage", "[手紙用]");
                ticker = context.getResources().getString(R.string.app_name);
                Intent letterIntent = new Intent(context, LauncherActivity.class);
                letterIntent.putExtra("key", "letter");
                intent = PendingIntent.getActivity(context, NOTIFICATION_LETTER, letterIntent, 0);
                break;
            // Any other value, for example 2, logs an error and shows nothing.
            default:
                Log.e(TAG, "不正なタイプです。");
                return;
        }

        // The title is always the app name. The body is the "message" field, which is null when
        // the payload lacks it.
        doNotification(context, type, intent, ticker, context.getResources().getString(R.string.app_name), data.get("message"));
    }

    /**
     * Writes the app-link fields only when both packageName and msg are non-null and non-empty;
     * otherwise the stored values are left as they were. The start and end dates are written as
     * given, even if null. Any exception while writing is logged and swallowed.
     */
    void updateAppLinkInfo(Context context, String packageName, String msg, String s_d, String e_d) {
        try {
            if (packageName != null && msg != null && !packageName.equals("") && !msg.equals("")) {
                Log.e("bravazo", "updateAppLinkInfo data set");
                SharedPreferences fortune_pref = context.getSharedPreferences("fortune_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor fortune_editor = fortune_pref.edit();
                fortune_editor.putBoolean("is_app_link", true);
                fortune_editor.putString("app_link_package", packageName);
                fortune_editor.putString("app_link_msg", msg);
                fortune_editor.putString("app_link_start_date", s_d);
                fortune_editor.putString("app_link_end_date", e_d);
                // commit writes synchronously, so the values are on disk before this method
                // returns.
                fortune_editor.commit();
            }
        } catch (Exception e) {
            Log.e("bravazo", "updateAppLinkInfo error");
        }


    }

    /**
     * type doubles as the notification id, and title and msg become the collapsed title and text.
     * msg is also the expanded big-text body.
     */
    private void doNotification(Context context, int type, PendingIntent intent, String ticker, String title, String msg) {

        // Creating a NotificationHelper ensures the basic channel exists before the Android 8.0
        // builder below refers to its id.
        NotificationManager notificationManager = new NotificationHelper(context).getManager();
        if (notificationManager == null) {
            return;
        }

        Bitmap largeIcon =
                BitmapFactory.decodeResource(context.getResources(),
                        jp.co.bravazo.android.babylonia.R.mipmap.ic_launcher);

        Notification.Builder builder;
        // The two branches set the same fields. Only the builder constructor differs: from Android
        // 8.0 it must be given a channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.d(TAG + "#doNotification", "[Android8.0未満]");
            builder = new Notification.Builder(context);

            builder.setTicker(ticker)
                    .setSmallIcon(jp.co.bravazo.android.babylonia.R.drawable.ic_stat_notification)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setContentText(msg)
                    .setStyle(new Notification.BigTextStyle().bigText(msg));
        } else {
            Log.d(TAG + "#doNotification", "[Android8.0以上]");
            builder = new Notification.Builder(context, context.getString(jp.co.bravazo.android.babylonia.R.string.notification_channel_id_basic));

            builder.setTicker(ticker)
                    .setSmallIcon(jp.co.bravazo.android.babylonia.R.drawable.ic_stat_notification)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setContentText(msg)
                    .setStyle(new Notification.BigTextStyle().bigText(msg));
        }

        // Because the id is the message type, a new default message (id 0) replaces an earlier
        // default notification still on screen, while a letter (id 1000) sits beside it.
        notificationManager.notify(type, builder.build());
    }

    /**
     * 通知 表示
     *
     * @param layoutId
     * @param bmp1
     * @param bmp2
     * @param ticker
     * @param intent
     */
    private void doNotificationImage(int layoutId, Bitmap bmp1, Bitmap bmp2, String ticker, PendingIntent intent) {
        // Uses the application instance as the context, since this runs on the download thread
        // started by createNotification.
        Context context = MainApplication.getInstance();
        NotificationManager notificationManager = new NotificationHelper(context).getManager();
        if (notificationManager == null) {
            return;
        }

        Bitmap largeIcon =
                BitmapFactory.decodeResource(context.getResources(),
                        jp.co.bravazo.android.babylonia.R.mipmap.ic_launcher);

        //各OSバージョンに対するView
        RemoteViews contentView =
                new RemoteViews(context.getPackageName(), layoutId);

        // ticker here carries the message body. It is written to the layout's text view only when
        // non-empty, and each image view is filled only if that image was decoded.
        if (!StringUtility.isNullOrEmpty(ticker)) {
            contentView.setTextViewText(jp.co.bravazo.android.babylonia.R.id.tv_notification, ticker);
        }
        if (bmp1 != null)
            contentView.setImageViewBitmap(jp.co.bravazo.android.babylonia.R.id.iv_notification_1, bmp1);
        if (bmp2 != null)
            contentView.setImageViewBitmap(jp.co.bravazo.android.babylonia.R.id.iv_notification_2, bmp2);

        Notification newNotification;
        String title = getResources().getString(R.string.app_name);

        // Three builds by API level. From Jelly Bean up to Oreo, the custom view is the collapsed
        // content and also the expanded view, with max priority and vibration. Below Jelly Bean
        // there is only the collapsed content view. From Oreo, a channel id is required and the
        // custom view is set only as the expanded view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d(TAG + "#doNotificationImage", "[Oより低く、JB以上]");
                newNotification = new Notification.Builder(context).setContentIntent(intent)
                        .setSmallIcon(jp.co.bravazo.android.babylonia.R.drawable.ic_stat_notification)
                        .setLargeIcon(largeIcon)
                        .setTicker("お知らせがあります")
                        .setContentTitle(title).setContentText(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContent(contentView)
                        .build();
                // Assigns the expanded view directly on the built notification, so expanding shows
                // the same layout as the collapsed one.
                newNotification.bigContentView = contentView;
            } else {
                Log.d(TAG + "#doNotificationImage", "[JBより低い]");
                newNotification = new Notification.Builder(context).setContentIntent(intent)
                        .setSmallIcon(jp.co.bravazo.android.babylonia.R.drawable.ic_stat_notification)
                        .setLargeIcon(largeIcon)
                        .setTicker("お知らせがあります")
                        .setContentTitle(title).setContentText(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContent(contentView).getNotification();
            }
        } else {
            Log.d(TAG + "#doNotificationImage", "[O以降]");
            // android8.0は以上は、このように記述
            newNotification = new Notification.Builder(context, context.getString(jp.co.bravazo.android.babylonia.R.string.notification_channel_id_basic))
                    .setContentIntent(intent)
                    .setSmallIcon(jp.co.bravazo.android.babylonia.R.drawable.ic_stat_notification)
                    .setLargeIcon(largeIcon)
                    .setTicker("お知らせがあります")
                    .setContentTitle(title).setContentText(ticker)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setCustomBigContentView(contentView)
                    .build();
        }

        // The random id between 0 and 999 means successive image notifications usually appear side
        // by side instead of replacing one another.
        notificationManager.notify(new Random().nextInt(NOTIFICATION_LETTER), newNotification);
    }


    /**
     * 画像付き通知作成
     *
     * @param data
     */
    private void createNotification(final Map<String, String> data) {
        // Runs the image download and display on a new thread, so onMessageReceived returns as
        // soon as the thread is started.
        new Thread(new Runnable() {
            @Override
            public void run() {

                InputStream is = null;
                Bitmap bmp1 = null,
                        bmp2 = null;
                String imgUrl1 = data.get("image_url1");
                String imgUrl2 = data.get("image_url2");
                String menuId = data.get("menu_id");
                String message = data.get("message");

                Log.d(TAG + "#run", "imgUrl1[" + imgUrl1 + "]");
                Log.d(TAG + "#run", "imgUrl2[" + imgUrl2 + "]");
                Log.d(TAG + "#run", "menuId[" + menuId + "]");
                Log.d(TAG + "#run", "message[" + message + "]");

                try {

                    // 画像1
                    if (!StringUtility.isNullOrEmpty(imgUrl1)) {
                        URL imageUrl = new URL(imgUrl1);

                        is = imageUrl.openConnection().getInputStream();
                        // decodeStream yields null when the data is not a decodable image, and
                        // doNotificationImage then leaves that image view unset.
                        bmp1 = BitmapFactory.decodeStream(is);
                    }
                    if (is != null) {
                        is.close();
                    }

                    // 画像2
                    if (!StringUtility.isNullOrEmpty(imgUrl2)) {
                        URL imageUrl = new URL(imgUrl2);
                        is = imageUrl.openConnection().getInputStream();
                        bmp2 = BitmapFactory.decodeStream(is);
                    }
                    if (is != null) {
                        is.close();
                    }

                    // A layout_type of 3000 or more that has no layout (3004, for example) gives
                    // 0, so the method ends without a notification after the images have already
                    // been downloaded.
                    int layoutId = getNotificationLayoutId(data);
                    if (layoutId == 0) {
                        return;
                    }

                    // 表示する画面を指定
                    Uri uri = Uri.parse("fapp0023://launch?operation=open_menu&menu_id=" + menuId);
                    // Tapping opens the app through a deep-link URI carrying the menu_id from the
                    // payload. A missing menu_id is concatenated as the text "null".
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent contentIntent = PendingIntent.getActivity(MainApplication.getInstance(), 0, intent, 0);

                    // message is passed in the ticker position, so it becomes both the content
                    // text and the layout's text line.
                    doNotificationImage(getNotificationLayoutId(data), bmp1, bmp2, message, contentIntent);

                } catch (MalformedURLException e) {
                    Log.e(TAG + "#createNotification", "MalformedURLException : ", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e(TAG + "#createNotification", "IOException : ", e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 通知レイアウトのIDを取得
     *
     * @param data
     * @return
     */
    private int getNotificationLayoutId(Map<String, String> data) {

        // Maps layout_type 3000 to 3003 to the four custom layouts. Any other value, including a
        // missing one, returns 0, which createNotification treats as "show nothing".
        int layoutId = 0;

        switch (IntegerUtility.parseInt(data.get("layout_type"))) {
            case 3000: // テキストのみ
                layoutId = jp.co.bravazo.android.babylonia.R.layout.layout_notification_text_only;
                break;
            case 3001:
                layoutId = jp.co.bravazo.android.babylonia.R.layout.layout_notification_up_image;
                break;
            case 3002:
                layoutId = jp.co.bravazo.android.babylonia.R.layout.layout_notification_low_image;
                break;
            case 3003: // ダブル画像
                layoutId = jp.co.bravazo.android.babylonia.R.layout.layout_notification_double_image;
                break;
        }

        return layoutId;
    }

}
