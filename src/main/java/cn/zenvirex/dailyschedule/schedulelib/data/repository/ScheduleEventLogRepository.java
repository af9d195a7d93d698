/*
 * Writes and reads an event log of reminder, worker, boot, window-rebuild and sync events through
 * one DAO, synchronously on the caller's thread. Each log method builds a row with newEntry, which
 * stamps the current wall-clock time and the event type name, then fills in context fields and
 * inserts it. For window and sync events the caller name goes in dispatchAction and a text summary
 * in detail. Retention is seven days: queryRecent7DaysSync reads from that cutoff and
 * pruneExpiredSync deletes rows older than it.
 */
package cn.zenvirex.dailyschedule.schedulelib.data.repository;

import android.content.Context;

import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.ScheduleEventType;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleEventLogDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;

import java.util.List;

public class ScheduleEventLogRepository {

    /** 仅保留近 7 天的事件日志 */
    private static final long KEEP_DURATION_MS = 7 * 24L * 60 * 60 * 1000;

    private final ScheduleEventLogDao dao;

    public ScheduleEventLogRepository(ScheduleEventLogDao dao) {
        this.dao = dao;
    }

    public static ScheduleEventLogRepository from(Context context) {
        return new ScheduleEventLogRepository(AppDatabase.get(context).scheduleEventLogDao());
    }

    public void insertSync(ScheduleEventLogEntity entity) {
        dao.insert(entity);
    }

    public List<ScheduleEventLogEntity> queryRecent7DaysSync() {
        // Both cutoffs use System.currentTimeMillis, so a device clock change shifts which rows
        // count as recent or expired.
        long since = System.currentTimeMillis() - KEEP_DURATION_MS;
        return dao.querySince(since);
    }

    /**
     * Uses the caller's cutoff with no seven-day floor, but rows already pruned are not returned.
     */
    public List<ScheduleEventLogEntity> exportSince(long sinceEpochMilli) {
        return dao.querySince(sinceEpochMilli);
    }

    public List<ScheduleEventLogEntity> queryAllSync() {
        return dao.queryAll();
    }

    public int pruneExpiredSync() {
        long cutoff = System.currentTimeMillis() - KEEP_DURATION_MS;
        // Returns the number of removed rows as reported by the DAO.
        return dao.deleteOlderThan(cutoff);
    }

    public void logReminderTriggered(long remindId, long scheduleId, long plannedEpochMilli,
                                     String ringtoneMode, String dispatchAction, String detail) {
        // The only event that fills remindId, scheduleId, plannedEpochMilli and ringtoneMode; here
        // dispatchAction holds the given action rather than a caller name.
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.REMINDER_TRIGGERED);
        e.remindId = remindId;
        e.scheduleId = scheduleId;
        e.plannedEpochMilli = plannedEpochMilli;
        e.ringtoneMode = ringtoneMode;
        e.dispatchAction = dispatchAction;
        e.detail = detail;
        dao.insert(e);
    }

    public void logSentinelTriggered() {
        // Marker event with only the time and type set.
        dao.insert(newEntry(ScheduleEventType.SENTINEL_TRIGGERED));
    }

    public void logBootEnqueue() {
        dao.insert(newEntry(ScheduleEventType.BOOT_ENQUEUE));
    }

    public void logWorkerStarted() {
        dao.insert(newEntry(ScheduleEventType.WORKER_STARTED));
    }

    public void logWorkerSuccess(long elapsedMs) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.WORKER_SUCCESS);
        // For elapsedMs 1500 the detail reads elapsed=1500ms.
        e.detail = "elapsed=" + elapsedMs + "ms";
        dao.insert(e);
    }

    public void logWorkerFailed(String errorMessage) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.WORKER_FAILED);
        e.detail = errorMessage;
        dao.insert(e);
    }

    public void logWindowRebuilt(int registeredCount, String caller) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.WINDOW_REBUILT);
        // The caller name reuses the dispatchAction column, and the count is kept as registered=N
        // text in detail.
        e.dispatchAction = caller;
        e.detail = "registered=" + registeredCount;
        dao.insert(e);
    }

    // ===== 同步相关事件 =====

    public void logFullSyncStarted(String caller, boolean resume, String anchorVersion) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.FULL_SYNC_STARTED);
        e.dispatchAction = caller;
        // Detail is resume=true or resume=false, with ", anchorVersion=V" appended only when a
        // non-empty version is given.
        StringBuilder sb = new StringBuilder("resume=").append(resume);
        if (anchorVersion != null && !anchorVersion.isEmpty()) {
            sb.append(", anchorVersion=").append(anchorVersion);
        }
        e.detail = sb.toString();
        dao.insert(e);
    }

    public void logFullSyncSuccess(String caller, long elapsedMs, String version) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.FULL_SYNC_SUCCESS);
        e.dispatchAction = caller;
        e.detail = "elapsed=" + elapsedMs + "ms, version=" + version;
        dao.insert(e);
    }

    public void logFullSyncFailed(String caller, String errorMessage) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.FULL_SYNC_FAILED);
        e.dispatchAction = caller;
        e.detail = errorMessage;
        dao.insert(e);
    }

    public void logDeltaSyncSuccess(String caller, long elapsedMs,
                                    String fromVersion, String toVersion,
                                    int recordCount, boolean unchanged) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.DELTA_SYNC_SUCCESS);
        e.dispatchAction = caller;
        // An unchanged sync logs records=0 and only fromVersion, ignoring recordCount, toVersion
        // and elapsedMs; otherwise the detail reads e.g. records=3, version=a->b, elapsed=40ms.
        if (unchanged) {
            e.detail = "records=0, unchanged=true, version=" + fromVersion;
        } else {
            e.detail = "records=" + recordCount + ", version=" + fromVersion + "->" + toVersion + ", elapsed=" + elapsedMs + "ms";
        }
        dao.insert(e);
    }

    public void logDeltaSyncFailed(String caller, String errorMessage) {
        ScheduleEventLogEntity e = newEntry(ScheduleEventType.DELTA_SYNC_FAILED);
        e.dispatchAction = caller;
        e.detail = errorMessage;
        dao.insert(e);
    }

    private static ScheduleEventLogEntity newEntry(ScheduleEventType type) {
        ScheduleEventLogEntity e = new ScheduleEventLogEntity();
        // Wall-clock millis, on the same clock as the cutoffs in the query and prune methods.
        e.eventTimeEpochMilli = System.currentTimeMillis();
        // Stored as the enum name, so renaming a ScheduleEventType constant leaves old and new
        // rows under different strings.
        e.eventType = type.name();
        return e;
    }
}
