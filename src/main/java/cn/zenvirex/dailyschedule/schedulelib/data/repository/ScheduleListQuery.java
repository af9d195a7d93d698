/*
 * Builds schedule lists for paged views: either one page of master schedules, or a sorted list of
 * entries expanded over a time range. Master paging filters by completion and priority in SQL, or,
 * given a plan id allow list, loads those rows and filters, sorts and slices them in memory. Range
 * expansion turns each repeating top-level schedule into its occurrences, keeps non-repeating and
 * child rows that overlap the range, and sorts by start then id. filterExpandedEntries then
 * narrows that list and pageExpandedEntries slices it. A null Boolean or Integer filter means no
 * filter.
 */
package cn.zenvirex.dailyschedule.schedulelib.data.repository;

import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.ScheduleCompletionUtil;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 分页 / 展开日程列表的取数与内存编排（依赖 ScheduleRepository）。
 */
public final class ScheduleListQuery {

    /**
     * Static helpers only; not instantiable.
     */
    private ScheduleListQuery() {
    }

    /**
     * One page of masters plus the count matching before slicing, so callers can work out how many
     * pages exist.
     */
    public static final class PagedMasters {
        public final List<ScheduleEntity> records;
        public final int total;

        public PagedMasters(List<ScheduleEntity> records, int total) {
            this.records = records;
            this.total = total;
        }
    }

    /**
     * One row of an expanded list: a schedule plus, for repeating ones, the start of one
     * occurrence.
     */
    public static final class ExpandedEntry {
        public final ScheduleEntity schedule;
        /** 非 null 表示重复实例；null 表示非重复日程本体 */
        public final LocalDateTime occurrenceStart;

        public ExpandedEntry(ScheduleEntity schedule, LocalDateTime occurrenceStart) {
            this.schedule = schedule;
            this.occurrenceStart = occurrenceStart;
        }

        /**
         * Sort key: the occurrence start, else the schedule start, else LocalDateTime.MIN so rows
         * with no start sort first.
         */
        public LocalDateTime effectiveStart() {
            if (occurrenceStart != null) {
                return occurrenceStart;
            }
            return schedule.startTime != null ? schedule.startTime : LocalDateTime.MIN;
        }
    }

    public static PagedMasters listMastersPaged(
            ScheduleDao dao,
            int offset,
            int limit,
            Boolean completed,
            Integer priority,
            List<Long> planIdAllowList) {
        // Absent filters become a 0 flag with placeholder values false and 0; present ones a 1
        // flag with the real value.
        boolean hasCompleted = completed != null;
        boolean completedVal = Boolean.TRUE.equals(completed);
        boolean hasPriority = priority != null;
        int priorityVal = priority != null ? priority : 0;

        if (planIdAllowList != null) {
            // An empty allow list matches nothing, while a null list means no plan restriction.
            if (planIdAllowList.isEmpty()) {
                return new PagedMasters(Collections.emptyList(), 0);
            }
            List<ScheduleEntity> raw = dao.findMastersByIds(planIdAllowList);
            List<ScheduleEntity> filtered = new ArrayList<>();
            for (ScheduleEntity s : raw) {
                if (completed != null && s.completed != completedVal) {
                    continue;
                }
                if (priority != null && !priority.equals(s.priority)) {
                    continue;
                }
                filtered.add(s);
            }
            // Start time ascending with null starts last, then id, so repeated calls page over the
            // same order.
            filtered.sort(Comparator
                    .comparing((ScheduleEntity a) -> a.startTime, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(s -> s.id, Comparator.nullsLast(Comparator.naturalOrder())));
            int total = filtered.size();
            // Offset and limit are clamped into [0, total]; e.g. total 5, offset 3, limit 10 gives
            // subList(3, 5), a view over filtered.
            int from = Math.min(Math.max(offset, 0), total);
            int to = Math.min(from + Math.max(limit, 0), total);
            return new PagedMasters(filtered.subList(from, to), total);
        }

        int total = dao.countMastersFiltered(
                hasCompleted ? 1 : 0,
                completedVal,
                hasPriority ? 1 : 0,
                priorityVal);
        // Skips the page query when nothing matches or limit is not positive, but still reports
        // total.
        if (total <= 0 || limit <= 0) {
            return new PagedMasters(Collections.emptyList(), total);
        }
        List<ScheduleEntity> records = dao.listMastersFilteredPaged(
                hasCompleted ? 1 : 0,
                completedVal,
                hasPriority ? 1 : 0,
                priorityVal,
                limit,
                offset);
        return new PagedMasters(records, total);
    }

    public static List<ExpandedEntry> collectExpandedInRange(
            ScheduleRepository repository,
            LocalDateTime from,
            LocalDateTime to) {
        // Loads every schedule, so the cost grows with the whole table, not with the range.
        List<ScheduleEntity> allMasters = repository.listAllSync();
        List<ExpandedEntry> result = new ArrayList<>();

        for (ScheduleEntity master : allMasters) {
            // The first pass handles top-level rows only; rows with a parentId are added in the
            // second loop.
            if (master.parentId != null) {
                continue;
            }
            if (master.repeatRule == null) {
                if (overlapsRange(master.startTime, master.endTime, from, to)) {
                    result.add(new ExpandedEntry(master, null));
                }
                continue;
            }
            // Expansion starts one schedule length before from, so an occurrence that starts
            // earlier but runs into the range is still found; e.g. a 2-hour schedule with from at
            // 10:00 expands from 08:00 and catches a 09:00 to 11:00 occurrence.
            Duration duration = scheduleDuration(master);
            List<LocalDateTime> occurrences = repository.expandOccurrencesSync(
                    master, expansionFromForSchedule(master, from), to);
            for (LocalDateTime occ : occurrences) {
                LocalDateTime occEnd = safePlus(occ, duration);
                // Overlap is rechecked because the widened window can yield occurrences that end
                // before from.
                if (overlapsRange(occ, occEnd, from, to)) {
                    result.add(new ExpandedEntry(master, occ));
                }
            }
        }

        for (ScheduleEntity master : allMasters) {
            if (master.parentId == null) {
                continue;
            }
            // Child rows are tested on their own start and end and are not expanded.
            if (!overlapsRange(master.startTime, master.endTime, from, to)) {
                continue;
            }
            result.add(new ExpandedEntry(master, null));
        }

        // Ordered by effective start, then by id with null ids last.
        result.sort(Comparator.comparing(ExpandedEntry::effectiveStart)
                .thenComparing(e -> e.schedule.id, Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    public static List<ExpandedEntry> filterExpandedEntries(
            List<ExpandedEntry> source,
            Boolean completed,
            Integer priority) {
        // With no filters the same list instance is returned, not a copy.
        if (completed == null && priority == null) {
            return source;
        }
        List<ExpandedEntry> filtered = new ArrayList<>();
        for (ExpandedEntry e : source) {
            ScheduleEntity s = e.schedule;
            if (completed != null) {
                // Completion is judged per occurrence: repeat instances by their occurrence start,
                // plain rows by their own start, and rows with no start by the completed flag.
                LocalDateTime occ = e.occurrenceStart != null ? e.occurrenceStart : s.startTime;
                boolean occCompleted = occ != null
                        ? ScheduleCompletionUtil.isOccurrenceCompleted(s, occ)
                        : s.completed;
                if (occCompleted != Boolean.TRUE.equals(completed)) {
                    continue;
                }
            }
            if (priority != null && !priority.equals(s.priority)) {
                continue;
            }
            filtered.add(e);
        }
        return filtered;
    }

    public static List<ExpandedEntry> pageExpandedEntries(List<ExpandedEntry> source, int offset, int limit) {
        // A negative offset counts as 0, and an offset past the end or a non-positive limit yields
        // an empty list; otherwise the result is a view over source.
        int from = Math.max(offset, 0);
        if (from >= source.size() || limit <= 0) {
            return Collections.emptyList();
        }
        int to = Math.min(from + limit, source.size());
        return source.subList(from, to);
    }

    static boolean overlapsRange(
            LocalDateTime occStart,
            LocalDateTime occEnd,
            LocalDateTime rangeFrom,
            LocalDateTime rangeTo) {
        // An inverted range overlaps nothing, and a row without a start never matches.
        if (occStart == null || rangeFrom.isAfter(rangeTo)) {
            return false;
        }
        // A missing end, or an end before the start, treats the row as a single instant at its
        // start.
        LocalDateTime effectiveEnd = occEnd == null || occEnd.isBefore(occStart) ? occStart : occEnd;
        // Both bounds are inclusive, so a row ending exactly at rangeFrom still overlaps.
        return !occStart.isAfter(rangeTo) && !effectiveEnd.isBefore(rangeFrom);
    }

    static Duration scheduleDuration(ScheduleEntity s) {
        // Zero when either end is missing or the end is not after the start.
        if (s.startTime == null || s.endTime == null || !s.endTime.isAfter(s.startTime)) {
            return Duration.ZERO;
        }
        return Duration.between(s.startTime, s.endTime);
    }

    static LocalDateTime expansionFromForSchedule(ScheduleEntity s, LocalDateTime rangeFrom) {
        return safeMinus(rangeFrom, scheduleDuration(s));
    }

    /**
     * Falls back to MIN when subtraction leaves the supported range, so expansion then starts from
     * the earliest representable time.
     */
    private static LocalDateTime safeMinus(LocalDateTime base, Duration duration) {
        try {
            return base.minus(duration);
        } catch (DateTimeException | ArithmeticException e) {
            return LocalDateTime.MIN;
        }
    }

    /**
     * Clamps to MAX on overflow, so such an occurrence is treated as running to the latest
     * representable time.
     */
    private static LocalDateTime safePlus(LocalDateTime base, Duration duration) {
        try {
            return base.plus(duration);
        } catch (DateTimeException | ArithmeticException e) {
            return LocalDateTime.MAX;
        }
    }
}
