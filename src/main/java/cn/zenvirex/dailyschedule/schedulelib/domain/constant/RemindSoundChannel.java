/*
 * Declaration order fixes the ordinals: NOTIFICATION is 0 and ALARM is 1.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 提醒音播放通道 */
public enum RemindSoundChannel {
    NOTIFICATION,
    ALARM
}
