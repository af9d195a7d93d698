/*
 * Computes the occurrence times of a repeating schedule. step advances one instance per
 * RepeatRule, using LunarUtil for lunar monthly and yearly rules. nextOccurrence and expand both
 * skip times listed in exdates or claimed by a child override schedule, and both stop at
 * repeatEndTime, which is exclusive. expand first jumps from startTime to near the range with
 * fastForwardNearFrom, then steps the rest of the way. Each loop is capped by a guard counter.
 */
package cn.zenvirex.dailyschedule.schedulelib.scheduler;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RepeatRule;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 循环规则实例展开器（纯逻辑，无 Android 依赖）。 */
public final class RecurrenceExpander {

    private RecurrenceExpander() {}

    /** 从 {@code current} 开始步进一次，返回首个有效后继实例；无后继返回 null。 */
    public static LocalDateTime nextOccurrence(LocalDateTime current, ScheduleEntity schedule, ScheduleDao scheduleDao) {
        if (schedule.repeatRule == null) {
            return null;
        }
        Set<LocalDateTime> exSet = parseExdates(schedule.exdates);
        LocalDateTime next = step(current, schedule.repeatRule, schedule.lunar);
        // current itself is never returned. At most MAX_SKIP_COUNT candidates are examined, so a
        // daily schedule whose next 366 days are all excluded yields null, as if the series had
        // ended.
        int guard = 0;
        while (next != null && guard < MAX_SKIP_COUNT) {
            guard++;
            // A candidate equal to repeatEndTime already counts as past the end.
            if (schedule.repeatEndTime != null && !next.isBefore(schedule.repeatEndTime)) {
                return null;
            }
            if (exSet.contains(next)) {
                next = step(next, schedule.repeatRule, schedule.lunar);
                continue;
            }
            // Each check queries the schedule's children, so a run of overridden instances costs
            // one query per candidate.
            if (hasOverride(next, schedule.id, scheduleDao)) {
                next = step(next, schedule.repeatRule, schedule.lunar);
                continue;
            }
            return next;
        }
        return null;
    }

    /**
     * 展开 [{@code from}, {@code to}] 内的实例时间，自动排除 exdates 与 repeatEndTime 之后的条目。
     *
     * @return 升序的实例时间列表
     */
    public static List<LocalDateTime> expand(
            ScheduleEntity schedule, LocalDateTime from, LocalDateTime to,
            ScheduleDao scheduleDao) {
        if (schedule.repeatRule == null || schedule.startTime == null) {
            return Collections.emptyList();
        }

        Set<LocalDateTime> exSet = parseExdates(schedule.exdates);
        List<LocalDateTime> result = new ArrayList<>();

        // 从首个实例时间快进到 from 附近，避免逐 step 跑过多步。
        LocalDateTime cursor = fastForwardNearFrom(
                schedule.startTime, from, schedule.repeatRule, schedule.lunar);

        // 再从 cursor 逐 step 推进到不早于 from
        int guard = 0;
        // Example: a daily 09:00 schedule with from nine days and 23 hours later; DAYS.between
        // truncates to 9, so the cursor lands a day short at 09:00, and one step reaches the first
        // instance not before from.
        while (cursor.isBefore(from) && guard < MAX_ADVANCE_COUNT) {
            cursor = step(cursor, schedule.repeatRule, schedule.lunar);
            if (cursor == null) {
                return result;
            }
            guard++;
        }
        guard = 0;
        // to is inclusive here while repeatEndTime is exclusive. The guard also counts excluded
        // candidates, so at most 500 times are returned.
        while (!cursor.isAfter(to) && guard < MAX_EXPAND_COUNT) {
            guard++;
            if (schedule.repeatEndTime != null && !cursor.isBefore(schedule.repeatEndTime)) {
                break;
            }
            if (!exSet.contains(cursor) && !hasOverride(cursor, schedule.id, scheduleDao)) {
                result.add(cursor);
            }
            cursor = step(cursor, schedule.repeatRule, schedule.lunar);
            if (cursor == null) {
                break;
            }
        }
        return result;
    }

    private static LocalDateTime fastForwardNearFrom(
            LocalDateTime firstStart, LocalDateTime from, RepeatRule rule, boolean lunar) {
        // Lunar rules, and MONTHLY or YEARLY through the default branch, come back unchanged and
        // are stepped one by one in expand, bounded by MAX_ADVANCE_COUNT.
        if (!firstStart.isBefore(from) || lunar) {
            return firstStart;
        }
        // 对支持快进的规则，使用数学计算快速推到附近
        switch (rule) {
            case DAILY: {
                // The truncated whole-day count never overshoots, so the result is at or before
                // from.
                long days = Math.max(0, ChronoUnit.DAYS.between(firstStart, from));
                return firstStart.plusDays(days);
            }
            case WEEKLY: {
                long weeks = Math.max(0, ChronoUnit.WEEKS.between(firstStart, from));
                return firstStart.plusWeeks(weeks);
            }
            case WEEKDAY: {
                // A weekend start is snapped to Monday first, and adding whole weeks keeps it on a
                // weekday, leaving only a few steps for expand. Example: a Saturday start becomes
                // the following Monday.
                LocalDateTime snapped = firstStart;
                if (snapped.getDayOfWeek() == DayOfWeek.SATURDAY
                        || snapped.getDayOfWeek() == DayOfWeek.SUNDAY) {
                    snapped = nextWeekday(snapped);
                }
                if (!snapped.isBefore(from)) {
                    return snapped;
                }
                long weeks = Math.max(0, ChronoUnit.WEEKS.between(snapped, from));
                return snapped.plusWeeks(weeks);
            }
            default:
                return firstStart;
        }
    }

    /** 步进一次获取下一实例时间。 */
    private static LocalDateTime step(LocalDateTime current, RepeatRule rule, boolean lunar) {
        switch (rule) {
            case DAILY:
                return current.plusDays(1);
            case WEEKLY:
                return current.plusWeeks(1);
            case WEEKDAY:
                return nextWeekday(current);
            case MONTHLY:
                return lunar ? LunarUtil.nextLunarMonth(current) : current.plusMonths(1);
            case YEARLY:
                return lunar ? LunarUtil.nextLunarYear(current) : current.plusYears(1);
            // Any other rule returns null, which ends both nextOccurrence and expand.
            default:
                return null;
        }
    }

    /** 跳过周末，返回下一个工作日。 */
    private static LocalDateTime nextWeekday(LocalDateTime current) {
        // Friday jumps three days to Monday; every other day adds one or two days, so Saturday and
        // Sunday also land on Monday.
        switch (current.getDayOfWeek()) {
            case FRIDAY:
                return current.plusDays(3);
            case SATURDAY:
                return current.plusDays(2);
            case SUNDAY:
                return current.plusDays(1);
            default:
                return current.plusDays(1);
        }
    }

    /**
     * exdates is a comma-separated list parsed in LocalDateTime.parse's ISO local date-time
     * format. Blank and unparsable entries are silently dropped, and matching is exact, so an
     * entry must equal the instance down to seconds and nanos.
     */
    private static Set<LocalDateTime> parseExdates(String exdates) {
        if (exdates == null || exdates.isEmpty()) {
            return Collections.emptySet();
        }
        Set<LocalDateTime> set = new HashSet<>();
        for (String part : exdates.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                set.add(LocalDateTime.parse(trimmed));
            } catch (Exception ignored) {
            }
        }
        return set;
    }

    /**
     * Returns true when any child of parentId has an overrideOriginalTime equal to slot; a null id
     * means no children are looked up.
     */
    private static boolean hasOverride(LocalDateTime slot, Long parentId, ScheduleDao scheduleDao) {
        if (parentId == null) {
            return false;
        }
        List<ScheduleEntity> overrides = scheduleDao.findByParentId(parentId);
        for (ScheduleEntity override : overrides) {
            if (slot.equals(override.overrideOriginalTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These are the loop caps for the advance toward from in expand, for the expand loop itself,
     * and for the candidate loop in nextOccurrence.
     */
    private static final int MAX_ADVANCE_COUNT = 1_000_000;
    private static final int MAX_EXPAND_COUNT = 500;
    private static final int MAX_SKIP_COUNT = 366;
}
