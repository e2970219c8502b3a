/*
 * Wraps a Context to hand out the system NotificationManager and to make sure the basic
 * notification channel exists. The constructor calls createChannels, so every new instance, such
 * as the one FCMService builds before each notification, checks for the channel.
 */
package jp.co.bravazo.android.fortune_app.util.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import jp.co.bravazo.android.babylonia.R;
import jp.co.bravazo.android.fortune_app.util.Utility;

public class NotificationHelper {

    final Context mContext;

    private static final String TAG = NotificationHelper.class.getSimpleName();

    public NotificationHelper(Context context) {
        mContext = context;

        // Oreo以降は、チャネル生成
        createChannels();
    }

    // NotificationManager
    public NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createChannels() {

        // Oreo未満は、実行しない。
        if (!Utility.isNewerOreo()) {
            // Skipped when Utility.isNewerOreo() is false, since channels exist only from Android
            // 8.0.
            return;
        }

        NotificationManager notificationManager = getManager();
        if (notificationManager == null) {
            return;
        }

        // If a channel with this id is already registered, it is returned early and its settings
        // are not changed.
        NotificationChannel channel = notificationManager.getNotificationChannel(mContext.getString(R.string.notification_channel_id_basic));
        if (channel != null) {
            // すでに生成されている可能性があるので、そういう場合、早期リターン
            return;
        }

        // The channel uses high importance, and on the lock screen its notifications show in
        // private mode.
        channel = new NotificationChannel(mContext.getString(R.string.notification_channel_id_basic),
                mContext.getString(R.string.notification_channel_name_basic),
                NotificationManager.IMPORTANCE_HIGH);

        // Configure the notification channel.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(channel);
    }
}
