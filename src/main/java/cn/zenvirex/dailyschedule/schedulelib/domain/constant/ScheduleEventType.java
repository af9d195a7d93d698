/*
 * Twelve constants. Log rows keep the name, so renaming a constant leaves older rows with a name
 * that no constant matches.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 事件日志类型（以名称存入 eventType 列） */
public enum ScheduleEventType {
    REMINDER_TRIGGERED,
    SENTINEL_TRIGGERED,
    BOOT_ENQUEUE,
    WORKER_STARTED,
    WORKER_SUCCESS,
    WORKER_FAILED,
    WINDOW_REBUILT,
    FULL_SYNC_STARTED,
    FULL_SYNC_SUCCESS,
    FULL_SYNC_FAILED,
    DELTA_SYNC_SUCCESS,
    DELTA_SYNC_FAILED
}
