/*
 * Builds the "ringing" card. Its title is fixed, and its body joins the sound channel's label with
 * a hint that depends on whether playback loops. A single PendingIntent, params.contentIntent,
 * serves as the stop action for the close button, a tap on the body and dismissal. A null
 * longPlayStyle means LOOP here, while RemindEntity.effectivePlayStyle maps a missing style to
 * ONCE; callers choose which default reaches this method.
 */
package cn.zenvirex.dailyschedule.schedulelib.foreground.style;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.zenvirex.dailyschedule.schedulelib.R;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotifications;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSoundHelper;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;
import cn.zenvirex.dailyschedule.schedulelib.notification.style.NotificationStyleParams;

/**
 * "铃声控制卡片" 样式前台服务 Notification：双行 RemoteViews（正在响铃 + 右侧关闭按钮）。
 */
public final class RingtoneControlForegroundStyle implements ForegroundServiceStyle {

    @Override
    public NotificationStyleType getType() {
        return NotificationStyleType.CONTENT_CARD;
    }

    @Override
    public Notification build(Context context,
                              ScheduleNotificationContent content,
                              NotificationStyleParams params,
                              RemindSoundChannel soundChannel,
                              CustomLongPlayStyle longPlayStyle) {
        Context app = context.getApplicationContext();
        PendingIntent stopContentIntent = params.contentIntent;
        // The stop action has no fallback, so a missing contentIntent fails with
        // IllegalArgumentException before anything is built.
        if (stopContentIntent == null) {
            throw new IllegalArgumentException("ringtone control style requires contentIntent as stop action");
        }
        // A null channel becomes NOTIFICATION before normalization, so the label and category
        // below always get a channel to work from.
        RemindSoundChannel resolvedChannel = RemindSoundHelper.normalizeNullable(
                soundChannel == null ? RemindSoundChannel.NOTIFICATION : soundChannel);
        // Trace: null or LOOP gives looping=true, which shows the close-button hint and makes the
        // card ongoing. ONCE gives false, which shows the stops-when-finished hint and leaves the
        // card swipeable.
        boolean looping = (longPlayStyle != null ? longPlayStyle : CustomLongPlayStyle.LOOP)
                == CustomLongPlayStyle.LOOP;
        String hintSuffix = looping ? " · 点击右侧关闭停止" : " · 播完自动停止";
        String body = RemindSoundHelper.displayLabel(resolvedChannel) + hintSuffix;
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.notification_ringtone);
        views.setTextViewText(R.id.text_notification_title, "正在响铃");
        views.setTextViewText(R.id.text_notification_body, body);
        // The close button fires the same intent used for tap and dismissal, so every way out
        // stops playback through one path.
        views.setOnClickPendingIntent(R.id.btn_notification_close, stopContentIntent);

        // The category comes from the resolved channel. setOnlyAlertOnce(true) and setDefaults(0)
        // keep re-posts of this card silent; the sound itself is not played by this notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, params.channelId)
                .setSmallIcon(R.drawable.ic_sania_notification)
                .setContentTitle("正在响铃")
                .setContentText(body)
                .setCategory(RemindSoundHelper.notificationCategory(resolvedChannel))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(looping)
                .setOnlyAlertOnce(true)
                .setDefaults(0)
                .setDeleteIntent(stopContentIntent)
                .setContentIntent(stopContentIntent)
                .setCustomContentView(views)
                .setCustomBigContentView(views)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // The card is always grouped: under the caller's key if one is given, otherwise under
        // GROUP_RINGTONE.
        if (params.groupKey != null) {
            builder.setGroup(params.groupKey).setGroupSummary(false);
        } else {
            builder.setGroup(RemindNotifications.GROUP_RINGTONE).setGroupSummary(false);
        }

        // On Android 12 and later, this shows the notification immediately when the foreground
        // service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }
}
