/*
 * The test reads PHONE_CALL as the second priority profile's default.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 提醒通知样式：内容卡片或来电样式 */
public enum NotificationStyleType {
    CONTENT_CARD,
    PHONE_CALL
}
