/*
 * Registers the app's three notification channels and decides whether posting is allowed.
 * ensureAll creates the content channel through RemindSoundHelper, then the ringtone-control
 * channel and the phone-call channel. All three use high importance, no channel sound and public
 * lockscreen visibility. The refresh methods rebuild the channels only when the selected sound URI
 * actually changed, and canPostNotifications is the gate that RemindNotifications checks before
 * every post.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class RemindNotificationChannels {

    public static final String PHONE_CALL_CHANNEL_ID = "phone_call_reminder_channel_v1";
    public static final String RINGTONE_SERVICE_CHANNEL_ID = "ringtone_service_channel_v3";
    private static final String PHONE_CALL_CHANNEL_NAME = "电话提醒";
    private static final String RINGTONE_SERVICE_CHANNEL_NAME = "响铃控制";

    private RemindNotificationChannels() {}

    /**
     * 注册内容提醒、响铃控制与电话提醒专用 channel。
     */
    public static void ensureAll(Context context) {
        // Channels are registered through the application context, so a short-lived Activity or
        // Service context passed in is not held by the NotificationManager calls.
        Context app = context.getApplicationContext();
        RemindSoundHelper.ensureContentNotificationChannel(app);
        ensureRingtoneServiceChannel(app);
        ensurePhoneCallChannel(app);
    }

    /**
     * 仅在允许发布通知时创建全部 channel。
     */
    public static void ensureAllWhenNotificationsAllowed(Context context) {
        // When the user has disabled notifications or not granted the permission, no channel is
        // created at all.
        if (canPostNotifications(context)) {
            ensureAll(context);
        }
    }

    /**
     * 用户选定短内容音频后刷新 channel。
     * 统一委托给 {@link #ensureAll(Context)}。
     */
    public static void refreshAfterShortSoundChange(Context context, Uri previous, Uri current) {
        // Both refresh methods build channels that play no sound, so the previous and current URIs
        // only decide whether to rebuild; the chosen sound itself is never set on any channel.
        if (uriEquals(previous, current)) {
            return;
        }
        ensureAll(context.getApplicationContext());
    }

    /**
     * 用户选定循环铃时刷新 channel。统一委托给 {@link #ensureAll(Context)}。
     */
    public static void refreshAfterLongSoundChange(Context context, Uri previous, Uri current) {
        if (uriEquals(previous, current)) {
            return;
        }
        ensureAll(context.getApplicationContext());
    }

    public static void ensureRingtoneServiceChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The ringtone-control channel is silent and does not vibrate, so posting to it adds no
        // sound or vibration of its own.
        NotificationChannel channel = new NotificationChannel(
                RINGTONE_SERVICE_CHANNEL_ID,
                RINGTONE_SERVICE_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
    }

    public static void ensurePhoneCallChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                PHONE_CALL_CHANNEL_ID,
                PHONE_CALL_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        // The phone-call channel differs from the ringtone channel in two ways: it vibrates, and
        // it asks to bypass Do Not Disturb.
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        channel.setBypassDnd(true);
        nm.createNotificationChannel(channel);
    }

    /**
     * Treats two nulls as equal and a single null as a change, so going from no sound to any
     * sound, or back, triggers a rebuild.
     */
    private static boolean uriEquals(Uri previous, Uri current) {
        if (previous == null && current == null) {
            return true;
        }
        if (previous == null || current == null) {
            return false;
        }
        return previous.equals(current);
    }

    public static boolean canPostNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null NotificationManager skips this check instead of failing, and the result then
        // rests only on the runtime permission below.
        if (nm != null && !nm.areNotificationsEnabled()) {
            return false;
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older releases the
        // manager's enabled flag is the only check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
