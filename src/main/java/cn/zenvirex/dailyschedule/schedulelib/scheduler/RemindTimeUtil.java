/*
 * Turns a schedule's start or end wall time, minus the reminder's advance, into a trigger instant,
 * and builds the display labels for it. resolveAnchorLocalDateTime picks the base wall time (START
 * when no anchor is set), and extractZone picks the zone used to turn it into epoch milliseconds.
 * For schedules with a repeat rule, RecurrenceExpander lists the instances and
 * ScheduleCompletionUtil skips completed ones. computeNextRemindTime maps past triggers, invalid
 * input and the Long.MAX_VALUE "no further instance" marker to null.
 * resolveOccurrenceStartForTrigger works the other way, from a fired trigger back to its instance.
 */
package cn.zenvirex.dailyschedule.schedulelib.scheduler;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindAnchor;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * 提醒时间推导（拆分模型）。
 * <p>
 * 触发墙上时间 = 基准墙上时间 − advanceSeconds。
 * 基准墙上时间由 {@link RemindEntity#anchor} 决定：START → schedule.startTime，END → schedule.endTime。
 * </p>
 */
public final class RemindTimeUtil {

    /**
     * Minute precision with no zone; the zone is appended separately when the schedule has a fixed
     * zone.
     */
    public static final DateTimeFormatter DISPLAY_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private RemindTimeUtil() {
    }

    // ── 校验 ──────────────────────────────────────────────────────────

    public static void validate(RemindEntity remind, ScheduleEntity schedule) {
        // The anchor lookup runs only for its exceptions: it fails when the time the anchor needs
        // is missing, and its result is discarded.
        validateAdvanceSeconds(remind.advanceSeconds);
        resolveAnchorLocalDateTime(remind, schedule);
    }

    public static void validateAdvanceSeconds(int advanceSeconds) {
        if (advanceSeconds < 0) {
            throw new IllegalArgumentException("advanceSeconds must not be negative");
        }
        // 上限 60 天
        if (advanceSeconds > RemindEntity.MAX_ADVANCE_SECONDS) {
            throw new IllegalArgumentException(
                    "advanceSeconds exceeds maximum of 60 days (5184000s)");
        }
    }

    /**
     * 根据锚点取基准墙上时间（不做提前量扣减）。
     */
    public static LocalDateTime resolveAnchorLocalDateTime(RemindEntity remind, ScheduleEntity schedule) {
        // A null anchor is treated as START here and in both repeat-instance searches, so unset
        // and START reminders behave the same.
        RemindAnchor anchor = remind.anchor != null ? remind.anchor : RemindAnchor.START;
        if (anchor == RemindAnchor.END) {
            if (schedule.endTime == null) {
                throw new IllegalArgumentException("schedule.endTime required when anchor is END");
            }
            return schedule.endTime;
        }
        if (schedule.startTime == null) {
            throw new IllegalArgumentException("schedule.startTime required when anchor is START");
        }
        return schedule.startTime;
    }

    // ── 下次触发 ──────────────────────────────────────────────────────

    /**
     * 计算下次 remindTime；已完成、已过期、无后续实例或时间无效时返回 null。
     */
    public static Long computeNextRemindTime(RemindEntity remind, ScheduleEntity schedule, ScheduleDao scheduleDao) {
        // A finished non-repeating schedule stops before any time math; repeating schedules are
        // checked per instance further down.
        if (ScheduleCompletionUtil.isNonRecurringCompleted(schedule)) {
            return null;
        }
        try {
            long triggerMs = computeTriggerEpochMilli(remind, schedule, scheduleDao);
            // Long.MAX_VALUE is the marker from the DAO overload for "no pending instance in the
            // search window".
            if (triggerMs == Long.MAX_VALUE) {
                return null;
            }
            // A trigger exactly at the current millisecond still counts as upcoming; a past
            // trigger yields null rather than a late fire.
            if (triggerMs >= System.currentTimeMillis()) {
                return triggerMs;
            }
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** 非重复：触发墙上时间 = 基准墙上 − advance。 */
    public static long computeTriggerEpochMilli(RemindEntity remind, ScheduleEntity schedule) {
        validateAdvanceSeconds(remind.advanceSeconds);
        LocalDateTime anchor = resolveAnchorLocalDateTime(remind, schedule);
        ZoneId zone = extractZone(schedule);
        // minusSeconds on a ZonedDateTime moves along the instant timeline, so across a clock
        // change the gap stays exactly advanceSeconds; e.g. anchor 10:00 with advance 600 gives
        // 09:50 local.
        return anchor.atZone(zone)
                .minusSeconds(remind.advanceSeconds)
                .toInstant()
                .toEpochMilli();
    }

    /**
     * 推导下一次触发时间（epoch ms）。repeat 类日程按实例展开，跳过已完成实例；
     * 无后续实例时返回 {@link Long#MAX_VALUE}。
     */
    public static long computeTriggerEpochMilli(RemindEntity remind, ScheduleEntity schedule, ScheduleDao scheduleDao) {
        // Without a DAO or a repeat rule, the single-instance formula is used.
        if (scheduleDao == null || schedule.repeatRule == null) {
            return computeTriggerEpochMilli(remind, schedule);
        }
        LocalDateTime anchor = resolveNextOccurrenceAnchor(remind, schedule, scheduleDao);
        if (anchor == null) {
            // No pending instance is reported as Long.MAX_VALUE, not null, because the return type
            // is a primitive long.
            return Long.MAX_VALUE;
        }
        ZoneId zone = extractZone(schedule);
        return anchor.atZone(zone)
                .minusSeconds(remind.advanceSeconds)
                .toInstant()
                .toEpochMilli();
    }

    /** 求 repeat 日程上下一个未完成实例的基准时间（锚点对应的墙上时间）。 */
    private static LocalDateTime resolveNextOccurrenceAnchor(
            RemindEntity remind, ScheduleEntity schedule, ScheduleDao scheduleDao) {
        ZoneId zone = extractZone(schedule);
        long nowMs = System.currentTimeMillis();
        LocalDateTime nowLocal = LocalDateTime.now(zone);
        // Expansion stops 400 days ahead. If the next pending instance lies beyond that, the
        // result is null, which the caller turns into Long.MAX_VALUE. It starts one instance length
        // before now, so an instance that has started but not ended still counts for END.
        LocalDateTime rangeEnd = nowLocal.plusDays(400);
        LocalDateTime rangeStart = schedule.startTime != null && schedule.endTime != null
                ? nowLocal.minus(Duration.between(schedule.startTime, schedule.endTime)) : nowLocal;
        List<LocalDateTime> occurrences = RecurrenceExpander.expand(schedule, rangeStart, rangeEnd, scheduleDao);
        RemindAnchor anchor = remind.anchor != null ? remind.anchor : RemindAnchor.START;

        // The first instance, in the order the expander yields them, that is not completed and
        // whose trigger is not yet past is chosen. Completion is tested on the instance start, not
        // on the anchor time.
        for (LocalDateTime occ : occurrences) {
            if (ScheduleCompletionUtil.isOccurrenceCompleted(schedule, occ)) {
                continue;
            }
            LocalDateTime baseline = toAnchorTime(occ, anchor, schedule);
            // With an END anchor and a template lacking start or end, every instance is skipped
            // and the result is null.
            if (baseline == null) {
                continue;
            }
            long triggerMs = baseline.atZone(zone)
                    .minusSeconds(remind.advanceSeconds)
                    .toInstant()
                    .toEpochMilli();
            // The test is on the trigger, not the instance: a START instance at 10:00 with a
            // 15-minute advance, seen at 09:50, has a 09:45 trigger, so it is passed over for the
            // next one.
            if (triggerMs >= nowMs) {
                return baseline;
            }
        }
        return null;
    }

    // ── repeat 实例解析 ──────────────────────────────────────────────

    /**
     * 推导当前提醒对应的日程实例开始时间。
     * <p>非 repeat 日程返回 {@link ScheduleEntity#startTime}。
     * <p>repeat 日程返回触发点不晚于触发时刻后 1 分钟、且触发时间最晚的实例开始时间。
     */
    public static LocalDateTime resolveOccurrenceStartForTrigger(
            RemindEntity remind,
            ScheduleEntity schedule,
            ScheduleDao scheduleDao,
            Long triggerEpochMilli) {
        if (schedule.repeatRule == null) {
            // Without a repeat rule the template start is returned whatever the anchor, and it may
            // be null.
            return schedule.startTime;
        }
        if (schedule.startTime == null) {
            return null;
        }
        ZoneId zone = extractZone(schedule);
        // A null trigger means the current time is the reference.
        long nowMs = triggerEpochMilli != null ? triggerEpochMilli : System.currentTimeMillis();
        // The search starts 400 days before the trigger (or at the template start, if later), so
        // instances already in the past can still match a late trigger, and the expansion cap is
        // not used up by instances long past.
        LocalDateTime rangeStart = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone).minusDays(400);
        // The end is measured from the real current time, not from the trigger.
        LocalDateTime rangeEnd = LocalDateTime.now(zone).plusDays(400);
        List<LocalDateTime> occurrences = RecurrenceExpander.expand(schedule, rangeStart, rangeEnd, scheduleDao);
        RemindAnchor anchor = remind.anchor != null ? remind.anchor : RemindAnchor.START;

        // Keeps the instance with the latest trigger that is no later than the reference plus 60
        // s. Completed instances are not skipped here; the caller tests completion. Equal triggers
        // keep the first one listed.
        LocalDateTime best = null;
        long bestTriggerMs = Long.MIN_VALUE;
        for (LocalDateTime occ : occurrences) {
            LocalDateTime baseline = toAnchorTime(occ, anchor, schedule);
            if (baseline == null) {
                continue;
            }
            long triggerMs = baseline.atZone(zone)
                    .minusSeconds(remind.advanceSeconds)
                    .toInstant()
                    .toEpochMilli();
            // 允许触发点比参考时刻晚 1 分钟以内
            long upperBound = nowMs + 60_000L;
            // Example: a daily 08:00 START reminder with no advance, referenced at 07:59:20, gives
            // an upper bound of 08:00:20. That day's 08:00 trigger qualifies and the next day's
            // does not.
            if (triggerMs <= upperBound && triggerMs > bestTriggerMs) {
                bestTriggerMs = triggerMs;
                best = occ;
            }
        }
        return best;
    }

    /**
     * END adds the template's own length to the instance start: a 09:00–10:30 template gives 10:30
     * for an instance starting at 09:00. The result is null when the template lacks either time.
     */
    private static LocalDateTime toAnchorTime(LocalDateTime occurrenceStart, RemindAnchor anchor, ScheduleEntity schedule) {
        if (anchor == RemindAnchor.END) {
            if (schedule.startTime != null && schedule.endTime != null) {
                Duration duration = Duration.between(schedule.startTime, schedule.endTime);
                return occurrenceStart.plus(duration);
            }
            return null;
        }
        return occurrenceStart;
    }

    // ── 展示 ──────────────────────────────────────────────────────────

    private static ZoneId extractZone(ScheduleEntity schedule) {
        // Only fixed-zone schedules use their stored zone (system default if it is unset). The
        // others follow the system default in effect at the moment of the call.
        if (schedule.fixedZone) {
            return schedule.zoneId != null ? schedule.zoneId : ZoneId.systemDefault();
        }
        return ZoneId.systemDefault();
    }

    /** 生成锚点与提前量的展示文案。 */
    public static String formatAdvanceLabel(RemindEntity remind) {
        // Example: 5400 s gives hours 1, minutes 30 and seconds 0, so the label is "相对开始 提前 1小时
        // 30分". Days are not split out, so 90000 s shows as 25小时.
        String prefix = remind.anchor == RemindAnchor.END ? "相对结束 " : "相对开始 ";
        if (remind.advanceSeconds == 0) {
            return prefix + "准时";
        }
        int hours = remind.advanceSeconds / 3600;
        int minutes = remind.advanceSeconds % 3600 / 60;
        int seconds = remind.advanceSeconds % 60;

        StringBuilder sb = new StringBuilder(prefix).append("提前 ");
        if (hours > 0) {
            sb.append(hours).append("小时 ");
        }
        if (minutes > 0) {
            sb.append(minutes).append("分 ");
        }
        if (seconds > 0) {
            sb.append(seconds).append("秒");
        }
        // The trim removes the trailing space left when the last printed part is hours or minutes.
        return sb.toString().trim();
    }

    public static String formatZoneLabel(ZoneId zoneId) {
        ZoneId z = zoneId != null ? zoneId : ZoneId.systemDefault();
        // A null zone is shown as the system default, for example its ID followed by "(UTC+8)".
        return z.getId() + " (" + formatUtcOffset(z) + ")";
    }

    /**
     * Shows the anchor wall time itself, not the trigger time after the advance. When the anchor
     * time is missing, only the advance label is returned.
     */
    public static String formatRemindTimeForDisplay(RemindEntity remind, ScheduleEntity schedule) {
        String label = formatAdvanceLabel(remind);
        if (schedule == null) {
            return label;
        }
        try {
            LocalDateTime base = resolveAnchorLocalDateTime(remind, schedule);
            String time = base.format(DISPLAY_FMT);
            String composed = label + " · " + time;
            if (schedule.fixedZone) {
                composed = composed + " · " + formatZoneLabel(schedule.zoneId);
            }
            return composed;
        } catch (IllegalArgumentException e) {
            return label;
        }
    }

    /**
     * The offset is taken for the current instant, so in a zone with daylight saving the label
     * reflects now, not the schedule's date.
     */
    public static String formatUtcOffset(ZoneId zoneId) {
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        int totalSeconds = now.getOffset().getTotalSeconds();
        int hours = totalSeconds / 3600;
        // Division truncates toward zero, so the sign stays on hours: -12600 s gives hours -3 and
        // minutes 30, so "UTC-3:30"; 19800 s gives "UTC+5:30".
        int minutes = Math.abs((totalSeconds % 3600) / 60);
        if (minutes == 0) {
            if (hours > 0) {
                return "UTC+" + hours;
            }
            if (hours < 0) {
                return "UTC" + hours;
            }
            return "UTC+0";
        }
        if (hours >= 0) {
            return String.format("UTC+%d:%02d", hours, minutes);
        }
        return String.format("UTC%d:%02d", hours, minutes);
    }
}
