/*
 * Builds an ongoing call-category notification from a two-line custom view with answer and decline
 * buttons. Answer covers the button, a tap on the body and the full-screen launch. Decline covers
 * the button and dismissal. content may be null, but params must not be.
 */
package cn.zenvirex.dailyschedule.schedulelib.foreground.style;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import cn.zenvirex.dailyschedule.schedulelib.R;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;
import cn.zenvirex.dailyschedule.schedulelib.notification.style.NotificationStyleParams;

/**
 * 通话样式前台服务 Notification：使用 {@code notification_phone_call} 双行 RemoteViews。
 *
 * <p>{@link NotificationStyleParams#answerIntent} 用于接听进 App；{@link NotificationStyleParams#declineIntent} 用于拒接。
 */
public final class PhoneCallForegroundStyle implements ForegroundServiceStyle {

    @Override
    public NotificationStyleType getType() {
        return NotificationStyleType.PHONE_CALL;
    }

    @Override
    public Notification build(Context context,
                              ScheduleNotificationContent content,
                              NotificationStyleParams params,
                              RemindSoundChannel soundChannel,
                              CustomLongPlayStyle longPlayStyle) {
        Context app = context.getApplicationContext();
        // A null content becomes a placeholder whose title is 提醒, so content.title below has a
        // value.
        if (content == null) {
            content = ScheduleNotificationContent.legacyPlainText("提醒", "");
        }
        // A title-only content or empty text shows a fixed call-style line. For example,
        // titleOnly=false with plainText "" gives 来电提醒. When titleOnly is true, plainText is not
        // read.
        String body = content.titleOnly || content.plainText.isEmpty() ? "来电提醒" : content.plainText;

        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.notification_phone_call);
        views.setTextViewText(R.id.phone_call_title, content.title);
        views.setTextViewText(R.id.phone_call_body, body);

        // A button is wired only when its intent is present; otherwise it has no click action.
        if (params.declineIntent != null) {
            views.setOnClickPendingIntent(R.id.btn_phone_call_decline, params.declineIntent);
        }
        if (params.answerIntent != null) {
            views.setOnClickPendingIntent(R.id.btn_phone_call_answer, params.answerIntent);
        }

        // setDefaults(0) keeps the builder from adding default sound, vibration or lights.
        // setOnlyAlertOnce(false) lets each re-post alert again. The notification is ongoing and
        // not auto-cancelled, so a tap does not remove it. The same view serves collapsed and
        // expanded states inside the system decoration.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, params.channelId)
                .setSmallIcon(R.drawable.ic_sania_notification)
                .setContentTitle(content.title)
                .setContentText(body)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(false)
                .setDefaults(0)
                .setAutoCancel(false)
                .setOngoing(true)
                .setCustomContentView(views)
                .setCustomBigContentView(views)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // The notification joins a group only when a key is given, and never as the summary.
        if (params.groupKey != null) {
            builder.setGroup(params.groupKey).setGroupSummary(false);
        }

        // With no answerIntent, a tap on the body does nothing and no full-screen launch is
        // attempted.
        if (params.answerIntent != null) {
            builder.setContentIntent(params.answerIntent);
        }
        // fullScreenIntent：API 34 以下直接设置；API 34+ 仅在允许使用全屏意图时设置。
        if (params.answerIntent != null) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // A null NotificationManager on API 34 and above counts as not allowed. The
            // notification then posts without the full-screen launch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    || (nm != null && nm.canUseFullScreenIntent())) {
                builder.setFullScreenIntent(params.answerIntent, true);
            }
        }
        // Dismissing the notification fires the same intent as the decline button.
        if (params.declineIntent != null) {
            builder.setDeleteIntent(params.declineIntent);
        }

        // On Android 12 and later, this shows the notification as soon as the foreground service
        // starts, instead of the system's possible delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        return builder.build();
    }
}
