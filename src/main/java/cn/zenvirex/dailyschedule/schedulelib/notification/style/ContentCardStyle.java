/*
 * Builds a reminder Notification whose collapsed and expanded bodies are custom RemoteViews
 * produced by the content, framed by the system header through DecoratedCustomViewStyle. The title
 * and a plain text line also come from the content. The channel, the tap and dismiss intents, the
 * grouping and the auto-cancel and ongoing flags come from the params.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification.style;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import cn.zenvirex.dailyschedule.schedulelib.R;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;

/**
 * 内容卡片气泡样式。
 *
 * <p>收起行使用纯文本，收起/展开视图使用自定义 RemoteViews。
 */
public final class ContentCardStyle implements NotificationStyle {

    @Override
    public NotificationStyleType getType() {
        return NotificationStyleType.CONTENT_CARD;
    }

    @Override
    @NonNull
    public Notification build(
            @NonNull Context context,
            @NonNull ScheduleNotificationContent content,
            @NonNull NotificationStyleParams params) {
        Context app = context.getApplicationContext();
        String smallText = resolveCollapseText(content);

        // setDefaults(0) switches off the default sound, vibration and lights, and
        // setOnlyAlertOnce(false) lets each re-post under the same ID alert again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, params.channelId)
            .setSmallIcon(R.drawable.ic_sania_notification)
            .setContentTitle(content.title)
            .setContentText(smallText)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(false)
            .setDefaults(0)
            .setAutoCancel(params.autoCancel)
            .setOngoing(params.ongoing)
            .setCustomContentView(content.buildContentRemoteViews(app))
            .setCustomBigContentView(content.buildBigContentRemoteViews(app))
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // The notification joins a group only when a key is given, and then always as a member,
        // never as the summary; the two intents are likewise set only when non-null.
        if (params.groupKey != null) {
            builder.setGroup(params.groupKey).setGroupSummary(false);
        }
        if (params.contentIntent != null) {
            builder.setContentIntent(params.contentIntent);
        }
        if (params.deleteIntent != null) {
            builder.setDeleteIntent(params.deleteIntent);
        }

        return builder.build();
    }

    /**
     * Returns the title when titleOnly is set, otherwise plainText, with an empty plainText turned
     * into a single space, so "" yields " ".
     */
    private static String resolveCollapseText(@NonNull ScheduleNotificationContent content) {
        if (content.titleOnly) {
            return content.title;
        }
        return content.plainText.isEmpty() ? " " : content.plainText;
    }
}
