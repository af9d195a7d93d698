/*
 * Has one constant, SYSTEM, so values() always has length one.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 铃声模式 */
public enum RingtoneMode {
    SYSTEM
}
