/*
 * Sorts reminders in place by the trigger time from RemindTimeUtil.computeTriggerEpochMilli, in
 * ascending or descending order.
 */
package cn.zenvirex.dailyschedule.schedulelib.scheduler;

import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;

import java.util.Comparator;
import java.util.List;

/** 提醒按触发时间排序。 */
public final class RemindSortUtil {

    private RemindSortUtil() {}

    public static void sortByTriggerEpochAsc(List<RemindEntity> reminds, ScheduleDao scheduleDao) {
        reminds.sort(triggerEpochComparator(scheduleDao, false));
    }

    public static void sortByTriggerEpochDesc(List<RemindEntity> reminds, ScheduleDao scheduleDao) {
        reminds.sort(triggerEpochComparator(scheduleDao, true));
    }

    private static Comparator<RemindEntity> triggerEpochComparator(ScheduleDao scheduleDao, boolean desc) {
        // Each comparison looks up both schedules and recomputes both times, so a sort costs
        // database reads per comparison rather than per reminder. Negating the result is safe
        // because Long.compare returns only -1, 0 or 1.
        return (a, b) -> {
            long ta = triggerEpochOrMax(a, scheduleDao);
            long tb = triggerEpochOrMax(b, scheduleDao);
            int cmp = Long.compare(ta, tb);
            return desc ? -cmp : cmp;
        };
    }

    /**
     * A reminder whose schedule is missing, or whose time computation throws
     * IllegalArgumentException, gets Long.MAX_VALUE. That places it last in ascending order and
     * first in descending order.
     */
    private static long triggerEpochOrMax(RemindEntity remind, ScheduleDao scheduleDao) {
        ScheduleEntity schedule = scheduleDao.findById(remind.scheduleId);
        if (schedule == null) {
            return Long.MAX_VALUE;
        }
        try {
            return RemindTimeUtil.computeTriggerEpochMilli(
                    remind,
                    schedule,
                    scheduleDao
            );
        } catch (IllegalArgumentException e) {
            return Long.MAX_VALUE;
        }
    }
}
