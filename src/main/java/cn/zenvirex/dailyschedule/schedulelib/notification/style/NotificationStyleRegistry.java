/*
 * Maps a style type to its implementation; every type currently resolves to one shared
 * ContentCardStyle instance, which has no fields.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification.style;

import androidx.annotation.NonNull;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;

/**
 * 通知 UI 样式注册表：{@link NotificationStyleType} → {@link NotificationStyle} 实现。
 * 目前所有类型均解析为内容卡片样式。
 */
public final class NotificationStyleRegistry {

    private static final ContentCardStyle CONTENT_CARD = new ContentCardStyle();

    private NotificationStyleRegistry() {
    }

    @NonNull
    public static NotificationStyle resolve(@NonNull NotificationStyleType type) {
        // The type argument is ignored, so PHONE_CALL also gets the content card.
        return CONTENT_CARD;
    }
}
