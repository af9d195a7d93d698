/*
 * The name travels as the profile style; the test sends "RING".
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 按优先级的提醒方式 */
public enum PriorityRemindStyle {
    NOTIFICATION_ONLY,
    RING,
    NONE
}
