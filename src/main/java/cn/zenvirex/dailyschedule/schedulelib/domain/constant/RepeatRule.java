/*
 * Sent by name as repeatRule, for example "DAILY" or "WEEKLY".
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 日程重复规则 */
public enum RepeatRule {
    DAILY,
    WEEKLY,
    WEEKDAY,
    MONTHLY,
    YEARLY
}
