/*
 * Posts reminder content notifications to the content channel. Each overload funnels into the
 * six-argument postContentNotification, which checks permission, makes sure the channel exists,
 * and picks the tap and dismiss behaviour from the route, item id and stop intent. The card itself
 * is built by the style registry's CONTENT_CARD style. Ids come from remindId, so a later post for
 * the same reminder replaces the earlier card.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.launch.HemeraLaunchHelper;
import cn.zenvirex.dailyschedule.schedulelib.notification.style.NotificationStyleParams;
import cn.zenvirex.dailyschedule.schedulelib.notification.style.NotificationStyleRegistry;

public final class RemindNotifications {

    public static final String GROUP_RINGTONE = "cn.zenvirex.dailyschedule.ringtone_control";
    public static final String GROUP_CONTENT = "cn.zenvirex.dailyschedule.reminder_content";
    public static final String GROUP_PHONE_CALL = "cn.zenvirex.dailyschedule.phone_call_reminder";
    public static final String TAG_RINGTONE = "ringtone_service";
    public static final String TAG_CONTENT = "reminder_content";
    /**
     * These fixed ids lie below 110000, so they can never collide with the content ids computed
     * below.
     */
    public static final int RINGTONE_NOTIFICATION_ID = 2001;
    public static final int PHONE_CALL_NOTIFICATION_ID = 2002;

    /**
     * Content ids fall in 110000..909999: remindId 5 gives 110005, and remindId -1 gives 110000 +
     * 799999 = 909999 because floorMod never returns a negative value. Reminders 5 and 800005
     * share an id.
     */
    private static final int CONTENT_ID_OFFSET = 110_000;
    private static final int CONTENT_ID_RANGE = 800_000;

    private RemindNotifications() {}

    public static int contentNotificationId(long remindId) {
        return CONTENT_ID_OFFSET + Math.floorMod(remindId, CONTENT_ID_RANGE);
    }

    /**
     * Request codes fall in 10000..809999; remindId 5 gives 10005, which keeps the launch
     * PendingIntent of each reminder distinct within the same modulo range.
     */
    public static int contentStopRequestCode(long remindId) {
        return 10_000 + Math.floorMod(remindId, CONTENT_ID_RANGE);
    }

    /**
     * A route made only of whitespace counts as empty.
     */
    private static boolean isEmptyRoute(String route) {
        return route == null || route.trim().isEmpty();
    }

    /**
     * 发布内容提醒通知。
     *
     * @param route 非空或 remindItemId 大于 0 时委托 HemeraLaunchHelper 构建点击 PendingIntent
     */
    public static boolean postContentNotification(
            Context context,
            long remindId,
            ScheduleNotificationContent content,
            String route,
            long remindItemId,
            PendingIntent stopRingRingoffIntent) {
        Context app = context.getApplicationContext();
        if (!RemindNotificationChannels.canPostNotifications(app)) {
            return false;
        }
        RemindSoundHelper.ensureContentNotificationChannel(app);
        NotificationManagerCompat nm = NotificationManagerCompat.from(app);

        NotificationStyleParams.Builder paramsBuilder = NotificationStyleParams.builder(RemindSoundHelper.contentChannelId())
                .groupKey(GROUP_CONTENT)
                .remindId(remindId);

        // With a route or a positive item id, tapping opens the target page and clears the card;
        // the stop intent, if any, still runs when the card is swiped away.
        if (!isEmptyRoute(route) || remindItemId > 0) {
            String title = content.title;
            PendingIntent contentIntent = HemeraLaunchHelper.createLaunchPendingIntent(
                    app,
                    contentStopRequestCode(remindId),
                    route,
                    remindItemId,
                    title);
            paramsBuilder.autoCancel(true).contentIntent(contentIntent);
            if (stopRingRingoffIntent != null) {
                paramsBuilder.deleteIntent(stopRingRingoffIntent);
            }
        } else if (stopRingRingoffIntent != null) {
            // Without a target but with a stop intent, both tapping and dismissing stop the ring,
            // and auto-cancel stays off so the tap does not remove the card on its own.
            paramsBuilder.autoCancel(false)
                    .contentIntent(stopRingRingoffIntent)
                    .deleteIntent(stopRingRingoffIntent);
        } else {
            // With neither a target nor a stop intent, the card has no tap action and is only
            // cleared by a tap or a swipe.
            paramsBuilder.autoCancel(true);
        }

        NotificationStyleParams params = paramsBuilder.build();

        Notification notification = buildContentCardNotification(app, content, params);
        // Tag plus id identifies the card, so posting again for the same remindId replaces the
        // previous card.
        nm.notify(TAG_CONTENT, contentNotificationId(remindId), notification);
        return true;
    }

    /** @deprecated 使用 {@link #postContentNotification(Context, long, ScheduleNotificationContent, String, long, PendingIntent)} */
    @Deprecated
    public static boolean postContentNotification(
            Context context,
            long remindId,
            ScheduleNotificationContent content,
            PendingIntent stopRingRingoffIntent) {
        // Passing a null route and -1 means this overload never gets a launch intent.
        return postContentNotification(context, remindId, content, null, -1L, stopRingRingoffIntent);
    }

    /** 纯文案用法。 */
    public static boolean postContentNotification(
            Context context,
            long remindId,
            String title,
            String text,
            PendingIntent stopRingRingoffIntent) {
        return postContentNotification(
                context,
                remindId,
                ScheduleNotificationContent.legacyPlainText(title, text),
                stopRingRingoffIntent);
    }

    public static boolean postContentNotification(
            Context context,
            long remindId,
            String title,
            String text) {
        return postContentNotification(context, remindId, title, text, null);
    }

    /**
     * 发布带日程跳转的内容提醒通知，点击时按 route / scheduleId 打开对应页面。
     */
    public static boolean postScheduleContentNotification(
            Context context,
            long remindId,
            long scheduleId,
            ScheduleNotificationContent content,
            String route) {
        // scheduleId is passed as the item id, and no stop intent is given; a scheduleId of 0 or
        // less with a blank route yields a card with no tap action.
        return postContentNotification(context, remindId, content, route, scheduleId, null);
    }

    /** @deprecated 使用 {@link #postScheduleContentNotification(Context, long, long, ScheduleNotificationContent, String)} */
    @Deprecated
    public static boolean postScheduleContentNotification(
            Context context,
            long remindId,
            long scheduleId,
            ScheduleNotificationContent content) {
        return postScheduleContentNotification(context, remindId, scheduleId, content, null);
    }

    @Deprecated
    public static boolean postScheduleContentNotification(
            Context context,
            long remindId,
            long scheduleId,
            String title,
            String text) {
        return postScheduleContentNotification(
                context,
                remindId,
                scheduleId,
                ScheduleNotificationContent.legacyPlainText(title, text));
    }

    private static Notification buildContentCardNotification(
            Context app,
            ScheduleNotificationContent content,
            NotificationStyleParams params) {
        // The visual layout is left entirely to the registered CONTENT_CARD style.
        return NotificationStyleRegistry.resolve(NotificationStyleType.CONTENT_CARD).build(app, content, params);
    }

}
