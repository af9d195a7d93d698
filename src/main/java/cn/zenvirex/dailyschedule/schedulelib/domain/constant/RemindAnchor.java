/*
 * The test shows END reminders falling due at the occurrence's end.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 提醒时间的锚点：日程开始或结束 */
public enum RemindAnchor {
    START,
    END
}
