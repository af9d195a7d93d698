/*
 * Pushes the host's schedules into the device calendar provider and keeps a persisted JSON map
 * from plan id to calendar event id, fingerprint and last sync time. syncIfEnabledWithResult first
 * checks the sync setting, the isVip flag and both calendar permissions. syncToSystemCalendar then
 * loads the map and prunes entries for plans no longer listed. It pages through all master plans
 * to insert, update or delete events, sweeps leftover entries and saves the map back. A
 * fingerprint comparison decides whether an existing event needs an update, so an unchanged plan
 * causes no provider write. Every provider call starts with the standard calendar URI and then
 * tries a fixed list of alternative authorities.
 */
package cn.zenvirex.dailyschedule.schedulelib.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleRepository;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.preferences.CalendarSyncSettings;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 同步全部计划到系统日历
 *
 * <p>入口：{@link #syncIfEnabledWithResult(Context)}，内部分页聚合，按计划逐条幂等 insert/update/delete。
 *
 * <p>导出范围（仅同步符合以下条件的计划）：
 * <ul>
 *   <li>结束时间（无结束时间则取开始时间）不早于当前时刻</li>
 *   <li>开始时间不晚于「当前时刻 + {@link #EXPORT_WINDOW_MS}（7 天）」</li>
 *   <li>未完成（{@code completed == false}）</li>
 * </ul>
 * 若上次已在系统日历存在、但计划已不符合本范围（已删除、已完成或已超出窗口），则删除系统日历事件并移除映射。
 */
public final class SystemCalendarSyncEngine {
    private static final String TAG = "SystemCalendarSync";

    /**
     * Seven days in milliseconds: 7 × 24 × 3,600 × 1,000 = 604,800,000.
     */
    private static final long EXPORT_WINDOW_MS = 604800000L;

    /**
     * Page size shared by both full scans of the repository. A page shorter than this ends the
     * scan, so no extra empty query is needed.
     */
    private static final int PAGE_SIZE = 200;

    private SystemCalendarSyncEngine() {
    }

    /** 满足条件则同步；失败仅打日志，不影响主流程 */
    public static void syncIfEnabled(Context context) {
        // Discards the SyncResult. The result-returning variant catches every Exception from the
        // sync itself and records it as a skip reason instead of throwing it.
        syncIfEnabledWithResult(context);
    }

    /** 同步并返回执行结果 */
    public static SyncResult syncIfEnabledWithResult(Context context) {
        SyncResult result = new SyncResult();
        boolean enabled = CalendarSyncSettings.isSyncToSystemEnabled(context);
        boolean vip = CalendarSyncSettings.isVip(context);
        Log.i(TAG, "syncIfEnabled enter enabled=" + enabled + " vip=" + vip);
        // When both gates fail, the reason is reported as sync_disabled, because the enabled flag
        // is tested first.
        if (!enabled || !vip) {
            result.skipReason = !enabled ? "sync_disabled" : "not_vip";
            Log.w(TAG, "skip: " + result.skipReason);
            return result;
        }
        // Both READ_CALENDAR and WRITE_CALENDAR are required. The sync queries calendars and also
        // inserts, updates and deletes events.
        if (!hasCalendarPermissions(context)) {
            result.skipReason = "no_calendar_permission";
            Log.w(TAG, "skip: " + result.skipReason);
            return result;
        }
        try {
            syncToSystemCalendar(context, result);
            result.ran = true;
            // The map is parsed again from storage after the sync, so mapSize reports what was
            // actually saved rather than the in-memory copy.
            Map<String, MapEntry> map = parsePlanSyncMap(CalendarSyncSettings.getPlanSyncMapJson(context.getApplicationContext()));
            result.mapSize = map.size();
            Log.i(TAG, "sync done created=" + result.created + " updated=" + result.updated
                    + " removed=" + result.removed + " eligible=" + result.eligibleCount
                    + " mapSize=" + result.mapSize);
        } catch (Exception e) {
            // A malformed stored map also ends up here, because parsePlanSyncMap throws on invalid
            // JSON. In that case ran stays false and the message is prefixed with "error:".
            result.skipReason = "error:" + e.getMessage();
            Log.e(TAG, "syncToSystemCalendar failed", e);
        }
        return result;
    }

    private static boolean hasCalendarPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The application context is used for all settings and provider access, so the passed-in
     * context is only a source for it. The stored map is written back only at the very end. If an
     * exception escapes before that point, this run's map changes are not persisted, even if
     * calendar events were already written.
     */
    private static void syncToSystemCalendar(Context baseContext, SyncResult stats) throws Exception {
        Context context = baseContext.getApplicationContext();

        Map<String, MapEntry> map = parsePlanSyncMap(CalendarSyncSettings.getPlanSyncMapJson(context));

        ScheduleRepository repository = ScheduleRepository.from(context);
        // This is a full paged pass over master plans, made before any changes. It lets the first
        // loop drop map entries whose plan is no longer listed at all.
        Set<Long> activePlanIds = loadActivePlanIds(repository);

        long nowMs = System.currentTimeMillis();
        // Collects the keys of plans that were eligible in this run, so that the final sweep skips
        // them.
        Set<String> visitedKeys = new HashSet<>();

        // Pre-pass over the stored map. A non-numeric key is dropped without touching the
        // calendar. A plan id missing from the active set has its event deleted and its entry
        // removed. Only deletions made here increase stats.removed.
        for (Iterator<Map.Entry<String, MapEntry>> mit = map.entrySet().iterator(); mit.hasNext(); ) {
            Map.Entry<String, MapEntry> e = mit.next();
            String key = e.getKey();
            MapEntry v = e.getValue();
            long planId;
            try {
                planId = Long.parseLong(key);
            } catch (NumberFormatException nfe) {
                mit.remove();
                continue;
            }
            if (!activePlanIds.contains(planId)) {
                if (v.eventId != null && !v.eventId.isEmpty()) {
                    deleteCalendarEvent(context, v.eventId);
                    stats.removed++;
                }
                mit.remove();
            }
        }

        // Main paged pass. For example, with 450 plans the pages hold 200, 200 and 50 records, and
        // the short third page ends the loop. Each plan is either removed from the calendar
        // because it is ineligible, inserted, updated, or just re-stamped.
        int offset = 0;
        while (true) {
            List<ScheduleEntity> list = repository.listMastersPagedSync(
                    offset, PAGE_SIZE, false, null, null).records;
            if (list.isEmpty()) {
                break;
            }
            for (ScheduleEntity schedule : list) {
                if (schedule.id == null) {
                    continue;
                }
                String planIdStr = String.valueOf(schedule.id);
                // An ineligible plan loses its event and its map entry only when the entry holds
                // an event id. An entry without one stays in the map until the final sweep, which
                // removes it because the key is not in visitedKeys.
                if (!isEligibleForExport(schedule, nowMs)) {
                    MapEntry stale = map.get(planIdStr);
                    if (stale != null && stale.eventId != null && !stale.eventId.isEmpty()) {
                        deleteCalendarEvent(context, stale.eventId);
                        map.remove(planIdStr);
                        Log.d(TAG, "removed ineligible event planId=" + planIdStr);
                    }
                    continue;
                }
                // The plan is marked visited before the event values are built. If
                // buildEventValues returns null, the final sweep therefore still skips its entry.
                visitedKeys.add(planIdStr);
                stats.eligibleCount++;
                // The fingerprint covers only the id, title, remark, location and the start and
                // end text. A change to any other field does not trigger an update.
                String fp = buildFingerprint(schedule);
                MapEntry entry = map.get(planIdStr);
                ContentValues ev = buildEventValues(schedule, planIdStr);
                if (ev == null) {
                    continue;
                }
                // An entry without a usable event id is treated like a new plan. If the insert
                // fails, nothing is stored, and the next run tries again.
                if (entry == null || entry.eventId == null || entry.eventId.isEmpty()) {
                    String eventId = insertCalendarEvent(context, ev);
                    if (eventId != null) {
                        entry = new MapEntry();
                        entry.eventId = eventId;
                        entry.fingerprint = fp;
                        entry.lastSyncAt = nowMs;
                        map.put(planIdStr, entry);
                        stats.created++;
                        Log.i(TAG, "created event planId=" + planIdStr + " eventId=" + eventId);
                    }
                } else if (!fp.equals(entry.fingerprint)) {
                    // Only a successful update stores the new fingerprint. A failed update keeps
                    // the old one, so the mismatch, and the retry, carry over to the next run.
                    if (updateCalendarEvent(context, entry.eventId, ev)) {
                        entry.fingerprint = fp;
                        entry.lastSyncAt = nowMs;
                        map.put(planIdStr, entry);
                        stats.updated++;
                        Log.i(TAG, "updated event planId=" + planIdStr + " eventId=" + entry.eventId);
                    }
                } else {
                    // The fingerprint matches, so the provider is not written. Only the timestamp
                    // moves forward.
                    entry.lastSyncAt = nowMs;
                    map.put(planIdStr, entry);
                }
            }
            if (list.size() < PAGE_SIZE) {
                break;
            }
            offset += PAGE_SIZE;
        }

        // Final sweep over entries that were not visited as eligible. A non-numeric key is deleted
        // outright. A plan absent from the active set is skipped. Any other plan is looked up by
        // id and cleaned up unless it has since become eligible.
        for (Iterator<Map.Entry<String, MapEntry>> mit = map.entrySet().iterator(); mit.hasNext(); ) {
            Map.Entry<String, MapEntry> e = mit.next();
            String key = e.getKey();
            if (visitedKeys.contains(key)) {
                continue;
            }
            long planId;
            try {
                planId = Long.parseLong(key);
            } catch (NumberFormatException nfe) {
                MapEntry v = e.getValue();
                if (v.eventId != null && !v.eventId.isEmpty()) {
                    deleteCalendarEvent(context, v.eventId);
                }
                mit.remove();
                continue;
            }
            if (!activePlanIds.contains(planId)) {
                continue;
            }
            // Looking the plan up one at a time here is what lets an entry survive when the plan
            // is eligible now but was not seen as eligible during the paged pass.
            ScheduleEntity s = repository.findByIdOrNull(planId);
            if (s != null && isEligibleForExport(s, nowMs)) {
                continue;
            }
            MapEntry v = e.getValue();
            if (v.eventId != null && !v.eventId.isEmpty()) {
                deleteCalendarEvent(context, v.eventId);
                Log.d(TAG, "cleanup ineligible mapped event planId=" + key);
            }
            mit.remove();
        }

        // The enabled and isVip flags are read again and written back unchanged alongside the new
        // map, because save takes all three values together.
        CalendarSyncSettings.save(
                context,
                CalendarSyncSettings.isSyncToSystemEnabled(context),
                CalendarSyncSettings.isVip(context),
                serializePlanSyncMap(map));
    }

    /**
     * 导出范围判定：
     * - 有 id 且未完成
     * - 计划时间与 [当前时刻, 当前时刻 + 窗口] 有交集
     */
    private static boolean isEligibleForExport(ScheduleEntity schedule, long nowMs) {
        // Eligibility needs an id, completed == false and a time overlapping the export window.
        if (schedule.id == null) {
            return false;
        }
        if (schedule.completed) {
            return false;
        }
        return isWithinExportWindow(schedule, nowMs);
    }

    /**
     * 计划时间是否与同步窗口有交集：任一时刻落在 [now, now+窗口] 即视为需导出。
     * 若结束时间早于开始时间则按点事件处理为单点。
     */
    private static boolean isWithinExportWindow(ScheduleEntity schedule, long nowMs) {
        if (schedule.startTime == null) {
            return false;
        }
        // A plan without an end time is treated as a single point at its start.
        LocalDateTime endTime = schedule.endTime != null ? schedule.endTime : schedule.startTime;
        // Without a zone on the plan, local times are converted using the device's default zone.
        ZoneId zoneId = schedule.zoneId != null ? schedule.zoneId : ZoneId.systemDefault();
        long startMs = schedule.startTime.atZone(zoneId).toInstant().toEpochMilli();
        long endMs = endTime.atZone(zoneId).toInstant().toEpochMilli();
        if (endMs < startMs) {
            endMs = startMs;
        }
        long windowEnd = nowMs + EXPORT_WINDOW_MS;
        // Overlap test against [now, now + 7 days]. With now at day 0, a plan from day −1 to day 1
        // passes. A plan that ended on day −1 fails because endMs < nowMs. A plan starting on day
        // 8 fails because startMs > windowEnd.
        return endMs >= nowMs && startMs <= windowEnd;
    }

    /**
     * Collects every non-null id from the same paged listing that the main pass uses. The
     * collected set is used only for membership checks.
     */
    private static Set<Long> loadActivePlanIds(ScheduleRepository repo) {
        Set<Long> ids = new HashSet<>();
        int offset = 0;
        while (true) {
            List<ScheduleEntity> list = repo.listMastersPagedSync(
                    offset, PAGE_SIZE, false, null, null).records;
            if (list.isEmpty()) {
                break;
            }
            for (ScheduleEntity s : list) {
                if (s.id != null) {
                    ids.add(s.id);
                }
            }
            if (list.size() < PAGE_SIZE) {
                break;
            }
            offset += PAGE_SIZE;
        }
        return ids;
    }

    /**
     * Joins seven fields with "|", turning each null into an empty string, and ends with a fixed
     * "false" segment. For example, id 5 with title "A" and nothing else set gives
     * "5|A|||||false". A plain string comparison with the stored value detects any change.
     */
    static String buildFingerprint(ScheduleEntity schedule) {
        return String.join("|",
                String.valueOf(schedule.id != null ? schedule.id : ""),
                schedule.title != null ? schedule.title : "",
                schedule.remark != null ? schedule.remark : "",
                schedule.location != null ? schedule.location : "",
                schedule.startTime != null ? schedule.startTime.toString() : "",
                schedule.endTime != null ? schedule.endTime.toString() : "",
                "false");
    }

    /**
     * Returns null when there is no start time, and the caller then skips the plan. Otherwise it
     * converts the plan's local times to epoch milliseconds using the plan's zone or the device
     * default.
     */
    private static ContentValues buildEventValues(ScheduleEntity schedule, String planIdStr) {
        if (schedule.startTime == null) {
            return null;
        }
        LocalDateTime startDt = schedule.startTime;
        LocalDateTime endDt = schedule.endTime != null ? schedule.endTime : schedule.startTime;
        ZoneId zoneId = schedule.zoneId != null ? schedule.zoneId : ZoneId.systemDefault();
        long startMs = startDt.atZone(zoneId).toInstant().toEpochMilli();
        long endMs = endDt.atZone(zoneId).toInstant().toEpochMilli();
        // The provider needs an end after the start. A point event, or an end before the start,
        // becomes a one-hour block: start + 3,600,000 ms.
        if (endMs <= startMs) {
            endMs = startMs + 60 * 60 * 1000L;
        }

        StringBuilder desc = new StringBuilder();
        if (schedule.remark != null) {
            desc.append(schedule.remark);
        }
        // The plan id is always appended to the description after a newline, so the event carries
        // it even when there is no remark. The trim then removes the leading newline in that case.
        desc.append("\n[SYNC] planId=").append(planIdStr);

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE,
                schedule.title != null ? schedule.title : "未命名计划");
        values.put(CalendarContract.Events.DTSTART, startMs);
        values.put(CalendarContract.Events.DTEND, endMs);
        values.put(CalendarContract.Events.ALL_DAY, 0);
        // The event time zone is the device default ID, not the plan's zone. DTSTART and DTEND are
        // absolute instants either way.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        if (schedule.location != null && !schedule.location.isEmpty()) {
            values.put(CalendarContract.Events.EVENT_LOCATION, schedule.location);
        }
        values.put(CalendarContract.Events.DESCRIPTION, desc.toString().trim());
        return values;
    }

    private static String insertCalendarEvent(Context context, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        // If no calendar can be found, the plan is not inserted. The caller leaves it unmapped, so
        // it is retried on the next run.
        Long calendarId = resolveWritableCalendarId(context);
        if (calendarId == null) {
            Log.w(TAG, "no writable calendar");
            return null;
        }
        // This writes CALENDAR_ID into the caller's ContentValues object.
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        Log.i(TAG, "insert event into calendar_id=" + calendarId);
        // Tries each event URI in order and returns the first parsed row id. Failures are only
        // logged, and null comes back when every authority fails.
        for (Uri base : eventContentUris()) {
            try {
                Uri uri = resolver.insert(base, values);
                if (uri != null) {
                    long id = ContentUris.parseId(uri);
                    if (id >= 0) {
                        Log.i(TAG, "insert ok uri=" + base + " eventId=" + id);
                        return String.valueOf(id);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "insert failed uri=" + base, e);
            }
        }
        return null;
    }

    /**
     * A stored event id that is not numeric counts as a failed update, so the fingerprint is left
     * as it was.
     */
    private static boolean updateCalendarEvent(Context context, String eventIdStr, ContentValues values) {
        long eventId;
        try {
            eventId = Long.parseLong(eventIdStr);
        } catch (NumberFormatException e) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        // Stops at the first authority that reports at least one updated row. Zero rows, or an
        // exception, moves on to the next authority.
        for (Uri base : eventContentUris()) {
            Uri uri = ContentUris.withAppendedId(base, eventId);
            try {
                int rows = resolver.update(uri, values, null, null);
                if (rows > 0) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "update failed uri=" + uri, e);
            }
        }
        return false;
    }

    /**
     * A non-numeric id is ignored silently. Otherwise a delete is attempted on every authority,
     * without checking the row count, and each failure is only logged.
     */
    private static void deleteCalendarEvent(Context context, String eventIdStr) {
        long eventId;
        try {
            eventId = Long.parseLong(eventIdStr);
        } catch (NumberFormatException e) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        for (Uri base : eventContentUris()) {
            Uri uri = ContentUris.withAppendedId(base, eventId);
            try {
                resolver.delete(uri, null, null);
            } catch (Exception e) {
                Log.w(TAG, "delete failed uri=" + uri, e);
            }
        }
    }

    /** 部分 ROM 使用非标准 authority，读写日历时需逐个尝试 */
    private static final String[] CALENDAR_AUTHORITIES = {
            "com.android.calendar",
            "calendar",
            "com.hihonor.calendar",
            "com.huawei.calendar",
            "com.coloros.calendar",
            "com.oplus.calendar",
            "com.miui.calendar",
            "com.bbk.calendar",
    };

    private static Uri[] calendarListUris() {
        Uri[] uris = new Uri[CALENDAR_AUTHORITIES.length + 1];
        uris[0] = CalendarContract.Calendars.CONTENT_URI;
        for (int i = 0; i < CALENDAR_AUTHORITIES.length; i++) {
            uris[i + 1] = Uri.parse("content://" + CALENDAR_AUTHORITIES[i] + "/calendars");
        }
        return uris;
    }

    /**
     * Same layout as calendarListUris, but with /events paths and the standard Events URI first.
     */
    private static Uri[] eventContentUris() {
        Uri[] uris = new Uri[CALENDAR_AUTHORITIES.length + 1];
        uris[0] = CalendarContract.Events.CONTENT_URI;
        for (int i = 0; i < CALENDAR_AUTHORITIES.length; i++) {
            uris[i + 1] = Uri.parse("content://" + CALENDAR_AUTHORITIES[i] + "/events");
        }
        return uris;
    }

    /**
     * 优先使用已保存的首选 calendar_id（需可写），
     * 否则选择第一个可写（ACCESS_CONTRIBUTOR 及以上）的日历；都不可写时退回首个日历。
     */
    private static Long resolveWritableCalendarId(Context context) {
        // The preferred id is used only if one of the calendar URIs reports it with at least
        // contributor access. Otherwise the choice falls through to scanning each calendar list in
        // turn.
        Long preferred = CalendarSyncSettings.getPreferredCalendarId(context);
        if (preferred != null && isCalendarWritable(context, preferred)) {
            Log.i(TAG, "use preferred calendar_id=" + preferred);
            return preferred;
        }
        ContentResolver resolver = context.getContentResolver();
        // findWritableCalendarId may return a calendar without contributor access. Any non-null id
        // therefore ends the search at the first URI that lists calendars.
        for (Uri calUri : calendarListUris()) {
            Long id = findWritableCalendarId(resolver, calUri);
            if (id != null) {
                Log.i(TAG, "resolved writable calendar_id=" + id + " uri=" + calUri);
                return id;
            }
        }
        Log.w(TAG, "resolveWritableCalendarId: none found");
        return null;
    }

    private static boolean isCalendarWritable(Context context, long calendarId) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        };
        String selection = CalendarContract.Calendars._ID + "=?";
        String[] args = {String.valueOf(calendarId)};
        for (Uri calUri : calendarListUris()) {
            // The cursor is closed by try-with-resources on every path, including the early
            // return. A null cursor, or no matching row, moves on to the next URI.
            try (Cursor cursor = resolver.query(calUri, projection, selection, args, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int access = cursor.getInt(1);
                    if (access >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "isCalendarWritable query failed uri=" + calUri, e);
            }
        }
        return false;
    }

    private static Long findWritableCalendarId(ContentResolver resolver, Uri calUri) {
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        };
        try (Cursor cursor = resolver.query(calUri, projection, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            // Remembers the first row's id, so that a provider listing only read-only calendars
            // still yields a calendar id. A contributor-level row returns immediately.
            Long firstAny = null;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int access = cursor.getInt(1);
                if (access >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                    return id;
                }
                if (firstAny == null) {
                    firstAny = id;
                }
            }
            return firstAny;
        } catch (Exception e) {
            Log.w(TAG, "findWritableCalendarId failed uri=" + calUri, e);
            return null;
        }
    }

    /**
     * Keys whose value is not a JSON object are skipped. Missing eventId or fingerprint fields
     * become null, and a missing lastSyncAt becomes 0. Invalid JSON throws, and
     * syncIfEnabledWithResult turns that into an error skip reason.
     */
    private static Map<String, MapEntry> parsePlanSyncMap(String json) throws Exception {
        Map<String, MapEntry> map = new HashMap<>();
        JSONObject root = new JSONObject(json);
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject obj = root.optJSONObject(key);
            if (obj == null) {
                continue;
            }
            MapEntry entry = new MapEntry();
            entry.eventId = obj.optString("eventId", null);
            entry.fingerprint = obj.optString("fingerprint", null);
            entry.lastSyncAt = obj.optLong("lastSyncAt", 0L);
            map.put(key, entry);
        }
        return map;
    }

    /**
     * Null fields are left out, so parsePlanSyncMap reads them back as null. lastSyncAt is always
     * written.
     */
    private static String serializePlanSyncMap(Map<String, MapEntry> map) throws Exception {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, MapEntry> e : map.entrySet()) {
            JSONObject obj = new JSONObject();
            if (e.getValue().eventId != null) {
                obj.put("eventId", e.getValue().eventId);
            }
            if (e.getValue().fingerprint != null) {
                obj.put("fingerprint", e.getValue().fingerprint);
            }
            obj.put("lastSyncAt", e.getValue().lastSyncAt);
            root.put(e.getKey(), obj);
        }
        return root.toString();
    }

    /**
     * One stored mapping per plan id key. eventId is the provider row id as a string, fingerprint
     * is the output of buildFingerprint, and lastSyncAt is the wall-clock time in milliseconds of
     * the last run that matched or wrote this plan.
     */
    private static final class MapEntry {
        String eventId;
        String fingerprint;
        long lastSyncAt;
    }

    /** 同步结果统计 */
    public static final class SyncResult {
        /**
         * ran is set only when syncToSystemCalendar returns normally. skipReason stays null on
         * success. removed counts only the deletions made in the pre-pass, and mapSize is read
         * back from storage after saving.
         */
        public boolean ran;
        public String skipReason;
        public int eligibleCount;
        public int created;
        public int updated;
        public int removed;
        public int mapSize;
    }
}
