package cn.zenvirex.dailyschedule.schedulelib.notification.style;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;

/**
 * 通知 UI 样式策略。
 *
 * <p>可见文本取自 {@link cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent}。
 */
public interface NotificationStyle {

    /**
     * The type this implementation renders. The registry may return one implementation for several
     * types, so this need not match the requested type.
     */
    @NonNull
    NotificationStyleType getType();

    /**
     * 构建通知；调用方负责 {@link android.app.NotificationManager#notify(int, Notification)}。
     *
     * @param context         上下文
     * @param contentModel    通知内容
     * @param params          编排参数（渠道、意图、分组等）
     */
    @NonNull
    Notification build(
        @NonNull Context context,
        @NonNull ScheduleNotificationContent contentModel,
        @NonNull NotificationStyleParams params);
}
