package cn.zenvirex.dailyschedule.schedulelib.foreground.style;

import android.app.Notification;
import android.content.Context;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;
import cn.zenvirex.dailyschedule.schedulelib.notification.style.NotificationStyleParams;

/**
 * 前台服务 Notification 样式接口。
 *
 * <p>职责：构造一个用于前台服务 (startForeground) 的 Notification。
 */
public interface ForegroundServiceStyle {

    /** 该样式覆盖的 {@link NotificationStyleType}。 */
    NotificationStyleType getType();

    /**
     * 构造前台服务 Notification。
     *
     * @param context         Service / Application 上下文均可
     * @param content         通知内容（标题/正文）
     * @param params          channelId / contentIntent / groupKey 等
     * @param soundChannel    提醒声音通道；允许为 null
     * @param longPlayStyle   循环/播完停的语义；允许为 null
     */
    Notification build(Context context,
                       ScheduleNotificationContent content,
                       NotificationStyleParams params,
                       RemindSoundChannel soundChannel,
                       CustomLongPlayStyle longPlayStyle);
}
