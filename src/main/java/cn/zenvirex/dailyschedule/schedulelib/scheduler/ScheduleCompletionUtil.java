package cn.zenvirex.dailyschedule.schedulelib.scheduler;

import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 完成态判定（仅看 {@link ScheduleEntity#completed} + {@link ScheduleEntity#completedTime}）。
 * <ul>
 *   <li>非 repeat 日程：{@code completed == true} 即整条完成。</li>
 *   <li>repeat 日程：实例 {@code occurrenceStart <= completedTime} 视为已完成。</li>
 * </ul>
 */
public final class ScheduleCompletionUtil {

    private ScheduleCompletionUtil() {
    }

    /** 非 repeat 日程是否已整体完成。 */
    public static boolean isNonRecurringCompleted(ScheduleEntity schedule) {
        // Repeating schedules are never fully completed by this check. Their instances are judged
        // one by one.
        return schedule.repeatRule == null && schedule.completed;
    }

    /**
     * 判断 repeat 实例是否已在 {@code completedTime} 之前完成。
     * <p>非 repeat 日程直接看 {@code completed}；无 completedTime 则实例一律视为未完成。
     */
    public static boolean isOccurrenceCompleted(ScheduleEntity schedule, LocalDateTime occurrenceStart) {
        if (schedule.repeatRule == null) {
            return schedule.completed;
        }
        if (schedule.completedTime == null) {
            return false;
        }
        // The bound is inclusive. An instance starting exactly at completedTime, and every earlier
        // instance, counts as done.
        return !occurrenceStart.isAfter(schedule.completedTime);
    }

    /**
     * 日程或对应的重复实例已完成时，触发阶段应抑制提醒。
     *
     * @param triggerEpochMilli 提醒触发时刻；传 null 时按当前时刻解析实例
     */
    public static boolean shouldSuppressReminder(
            ScheduleEntity schedule,
            RemindEntity remind,
            ScheduleDao scheduleDao,
            Long triggerEpochMilli) {
        if (isNonRecurringCompleted(schedule)) {
            return true;
        }
        if (schedule.repeatRule != null) {
            LocalDateTime occurrenceStart = RemindTimeUtil.resolveOccurrenceStartForTrigger(
                    remind, schedule, scheduleDao, triggerEpochMilli);
            // If no instance can be resolved, the reminder is not suppressed.
            if (occurrenceStart != null && isOccurrenceCompleted(schedule, occurrenceStart)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在 {@code occurrenceTime} 之前最近一次实例的开始时间。
     * <p>非 repeat 日程、无开始时间或已是首个实例时返回 {@code null}。
     */
    public static LocalDateTime findPreviousOccurrence(
            ScheduleEntity schedule, LocalDateTime occurrenceTime, ScheduleDao scheduleDao) {
        if (schedule.repeatRule == null || schedule.startTime == null) {
            return null;
        }
        // The first instance, or any time before it, has no predecessor.
        if (!occurrenceTime.isAfter(schedule.startTime)) {
            return null;
        }
        // Expanded from 400 days back (or the template start, if later), so the expansion cap is
        // not used up by instances long past.
        List<LocalDateTime> list = RecurrenceExpander.expand(
                schedule, occurrenceTime.minusDays(400), occurrenceTime.minusNanos(1), scheduleDao);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
