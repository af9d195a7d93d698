/*
 * Turns schedule event log entities into text lines and maps event type codes to Chinese display
 * labels. There is a short HH:mm:ss form for display and a millisecond yyyy-MM-dd form for export.
 * Both forms build the same body: the time, the bracketed event type, remindId when it is not -1,
 * then the fields from buildDetail. formatExportText wraps the export lines in a header of lines
 * starting with "#" that give the generation time and the count. All times are rendered in the
 * device's default zone.
 */
package cn.rentavia.sania.hemera;

import androidx.annotation.NonNull;

import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * 事件日志格式化工具。
 */
final class SaniaScheduleEventLogFormatter {

    /**
     * Formatters from DateTimeFormatter.ofPattern are immutable and thread-safe, so one shared
     * instance serves every call.
     */
    private static final DateTimeFormatter LOG_TIME_FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final DateTimeFormatter EXPORT_TIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private SaniaScheduleEventLogFormatter() {
    }

    /**
     * 导出日志文本格式化，包含元信息头与逐行列表。
     */
    static String formatExportText(@NonNull List<ScheduleEventLogEntity> logs) {
        StringBuilder sb = new StringBuilder();
        sb.append("# schedule event log export\n");
        sb.append("# generated: ")
                .append(ZonedDateTime.now(ZoneId.systemDefault()).format(EXPORT_TIME_FMT))
                .append('\n');
        sb.append("# count: ").append(logs.size()).append('\n');
        sb.append('\n');
        // Walks the list from its last element to its first, so the export lists entries in
        // reverse of the list order; for logs [a, b, c] the lines come out c, b, a. An empty list
        // still yields the three header lines and the blank line.
        for (int i = logs.size() - 1; i >= 0; i--) {
            sb.append(formatExportLine(logs.get(i))).append('\n');
        }
        return sb.toString();
    }

    /**
     * 单条导出日志格式化，时间精度到毫秒。
     */
    static String formatExportLine(@NonNull ScheduleEventLogEntity entity) {
        ZonedDateTime time = Instant.ofEpochMilli(entity.eventTimeEpochMilli)
                .atZone(ZoneId.systemDefault());
        String timeText = time.format(EXPORT_TIME_FMT);

        StringBuilder sb = new StringBuilder();
        sb.append(timeText).append(" [").append(entity.eventType).append(']');
        // -1 marks an entity with no reminder, so the field is left out instead of being printed
        // as -1.
        if (entity.remindId != -1L) {
            sb.append(" remindId=").append(entity.remindId);
        }
        String detail = buildDetail(entity);
        if (!detail.isEmpty()) {
            sb.append(' ').append(detail);
        }
        return sb.toString();
    }

    /**
     * Same layout as formatExportLine but with only hours, minutes and seconds, for example
     * "14:03:07 [WORKER_STARTED] remindId=8".
     */
    static String formatLine(@NonNull ScheduleEventLogEntity entity) {
        ZonedDateTime time = Instant.ofEpochMilli(entity.eventTimeEpochMilli)
                .atZone(ZoneId.systemDefault());
        String timeText = time.format(LOG_TIME_FMT);

        StringBuilder sb = new StringBuilder();
        sb.append(timeText).append(" [").append(entity.eventType).append(']');
        if (entity.remindId != -1L) {
            sb.append(" remindId=").append(entity.remindId);
        }
        String detail = buildDetail(entity);
        if (!detail.isEmpty()) {
            sb.append(' ').append(detail);
        }
        return sb.toString();
    }

    @NonNull
    private static String buildDetail(@NonNull ScheduleEventLogEntity entity) {
        // Each field that is present is appended with a trailing space, and the final trim removes
        // the last one. For scheduleId 5, a null mode, dispatchAction "boot" on a
        // FULL_SYNC_STARTED event and an empty detail, the result is "scheduleId=5 caller=boot".
        // When no field is present the result is empty and callers append nothing.
        StringBuilder sb = new StringBuilder();
        if (entity.scheduleId != -1L) {
            sb.append("scheduleId=").append(entity.scheduleId).append(' ');
        }
        if (entity.ringtoneMode != null && !entity.ringtoneMode.isEmpty()) {
            sb.append("mode=").append(entity.ringtoneMode).append(' ');
        }
        if (entity.dispatchAction != null && !entity.dispatchAction.isEmpty()) {
            // The same dispatchAction field is labelled caller= for the event types accepted by
            // usesCallerLabel and action= for all others.
            if (usesCallerLabel(entity.eventType)) {
                sb.append("caller=").append(entity.dispatchAction).append(' ');
            } else {
                sb.append("action=").append(entity.dispatchAction).append(' ');
            }
        }
        if (entity.detail != null && !entity.detail.isEmpty()) {
            sb.append(entity.detail);
        }
        return sb.toString().trim();
    }

    static String eventTypeLabel(String eventType) {
        // A null type stands for no filter and gets the label for "all".
        if (eventType == null) {
            return "全部";
        }
        switch (eventType) {
            case "REMINDER_TRIGGERED": return "提醒触发";
            case "SENTINEL_TRIGGERED": return "哨兵触发";
            case "BOOT_ENQUEUE":       return "开机重建";
            case "WINDOW_REBUILT":     return "窗口重建";
            case "FULL_SYNC_STARTED":  return "全量同步开始";
            case "FULL_SYNC_SUCCESS":  return "全量同步成功";
            case "FULL_SYNC_FAILED":   return "全量同步失败";
            case "DELTA_SYNC_SUCCESS": return "增量同步完成";
            case "DELTA_SYNC_FAILED":  return "增量同步失败";
            case "WORKER_STARTED":     return "Worker 开始";
            case "WORKER_SUCCESS":     return "Worker 成功";
            case "WORKER_FAILED":      return "Worker 失败";
            // Unknown codes are shown as they are, so an event type without an entry here still
            // displays.
            default:                   return eventType;
        }
    }

    private static boolean usesCallerLabel(String eventType) {
        if (eventType == null) return false;
        switch (eventType) {
            case "FULL_SYNC_STARTED":
            case "FULL_SYNC_SUCCESS":
            case "FULL_SYNC_FAILED":
            case "DELTA_SYNC_SUCCESS":
            case "DELTA_SYNC_FAILED":
            case "WINDOW_REBUILT":
                return true;
            default:
                return false;
        }
    }
}
