/*
 * Runs an hourly background job that compares the server's plan version with the stored sync
 * cursor and, when they differ, pulls the changed plans into the local Room tables.
 * enqueueOrReplace registers the periodic work. WorkManager then calls doWork, which loads
 * credentials from SyncCredentialStore, calls fetchVersion and fetchDelta over OkHttp, and hands
 * the JSON items to writeDeltaToRoom. writeDeltaToRoom either removes a plan through
 * deleteLocalSchedule or rebuilds it with jsonToSchedule, parseReminders and parseTagIdsFromItem,
 * which rely on the small parse helpers at the end. The new version is stored only after the
 * writes and rescheduling finish, so a run that stops earlier leaves the old cursor for the next
 * attempt.
 */
package cn.rentavia.sania.hemera.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cn.zenvirex.dailyschedule.schedulelib.calendar.SystemCalendarSyncEngine;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.RemindRepository;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleEventLogRepository;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleRepository;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.TagRepository;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindAnchor;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RepeatRule;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.AlarmScheduler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每 1 小时轮询服务器计划版本，有变化就做增量同步。
 *
 * 流程：
 * 1. 从 SyncCredentialStore 读取 token / apiBaseUrl / clientVersion
 * 2. GET {apiBaseUrl}/app/plan/sync/version → data.planVersion
 * 3. 若 planVersion == clientVersion，跳过 delta（无远端变更），仍重新排期
 * 4. GET {apiBaseUrl}/app/plan/sync/delta?clientVersion={clientVersion} → [{planId, deleted, ..., reminders, tagIdList}]
 *    - deleted=true 的条目：本地删除对应的主计划及其提醒、标签关联
 *    - 其他条目：insertSync 覆盖本地，重建提醒，有 tagIdList 时重建标签关联
 * 5. 有条目时调 SystemCalendarSyncEngine.syncIfEnabled 同步到系统日历（开关打开才有效，由引擎内部判断）
 * 6. 调 AlarmScheduler.reschedule 重新排期
 * 7. 写新的 clientVersion
 *
 * 重试策略：
 * - 网络错误或请求失败 → Result.retry()（WorkManager 自动指数退避）
 * - 其他异常 → Result.failure()
 */
public class PeriodicSyncWorker extends Worker {

    private static final String TAG = "PeriodicSyncWorker";
    /**
     * Shared by enqueueOrReplace and cancel; cancel only finds the scheduled work because both use
     * this same name.
     */
    private static final String UNIQUE_WORK_NAME = "periodic_sync";

    /**
     * Builds a request that repeats every hour and only runs while a network connection is
     * available; with KEEP, calling this on every start does not restart the hourly cycle.
     */
    public static void enqueueOrReplace(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                PeriodicSyncWorker.class, 1, TimeUnit.HOURS)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // KEEP：已有排期时保留原排期，不重置
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request);
        Log.i(TAG, UNIQUE_WORK_NAME + " enqueued/kept");
    }

    /**
     * Removes the scheduled work by name only; the stored credentials stay, so enqueueOrReplace
     * can resume syncing later.
     */
    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME);
        Log.i(TAG, UNIQUE_WORK_NAME + " cancelled");
    }

    public PeriodicSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Connect and read timeouts surface as IOException from execute(), which doWork turns into a
     * retry rather than a failure.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Passed as the caller label to each event-log call in doWork.
     */
    private static final String CALLER = "periodic_worker";

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        SyncCredentialStore.SyncCredential cred = SyncCredentialStore.load(context);
        // A null credential means the token or base URL was never saved, or reading the encrypted
        // file failed; returning success stops WorkManager from retrying a run that cannot
        // proceed.
        if (cred == null) {
            Log.w(TAG, "no sync credential, skip");
            return Result.success();
        }

        long startAt = System.currentTimeMillis();
        ScheduleEventLogRepository eventLogRepo = ScheduleEventLogRepository.from(context);
        // Kept as the cursor this run started from, for the event log entries below.
        String oldClientVersion = cred.clientVersion;

        try {
            // Step 1 — 查版本
            String serverVersion = fetchVersion(cred);
            // A null version covers a non-2xx status, a missing body, unparseable JSON or a
            // missing data.planVersion; network failures arrive as IOException and reach the catch
            // below instead.
            if (serverVersion == null) {
                eventLogRepo.logDeltaSyncFailed(CALLER, "fetchVersion failed");
                return Result.retry();
            }
            // Step 2 — 比较版本，相同则跳过 delta
            if (serverVersion.equals(cred.clientVersion)) {
                // Alarms are rescheduled even with no remote change, and the run is logged as 0
                // items with the final flag true; on a first sync the stored cursor is "0", so a
                // server version of "0" also takes this path.
                Log.d(TAG, "versions match, skip delta, still reschedule");
                AlarmScheduler.reschedule(context, "periodic_sync");
                long durationMs = System.currentTimeMillis() - startAt;
                eventLogRepo.logDeltaSyncSuccess(CALLER, durationMs,
                        oldClientVersion, serverVersion, 0, true);
                return Result.success();
            }
            // Step 3 — 拉 delta
            JSONArray items = fetchDelta(cred);
            if (items == null) {
                eventLogRepo.logDeltaSyncFailed(CALLER, "fetchDelta failed");
                return Result.retry();
            }
            // Step 4 — 写 Room
            if (items.length() > 0) {
                // Reached only when the delta has at least one item; an empty array, which
                // fetchDelta also returns when data is not an array, skips the writes and the
                // calendar sync but still reschedules and advances the cursor.
                ScheduleRepository scheduleRepo = ScheduleRepository.from(context);
                RemindRepository remindRepo = RemindRepository.from(context);
                TagRepository tagRepo = TagRepository.from(context);
                // An exception thrown partway through leaves the earlier items already written and
                // ends the run with failure, without advancing the cursor.
                writeDeltaToRoom(scheduleRepo, remindRepo, tagRepo, items);
                // Step 5 — 同步系统日历（开关关时由引擎内部跳过）
                SystemCalendarSyncEngine.syncIfEnabled(context);
            }
            // Step 6 — 重新排期
            AlarmScheduler.reschedule(context, "periodic_sync");
            // Step 7 — 写新版本
            SyncCredentialStore.updateClientVersion(context, serverVersion);
            // Covers both HTTP calls, the Room writes, the calendar sync and rescheduling.
            long durationMs = System.currentTimeMillis() - startAt;
            eventLogRepo.logDeltaSyncSuccess(CALLER, durationMs,
                    oldClientVersion, serverVersion, items.length(), false);
            Log.i(TAG, "delta sync done, newVersion=" + serverVersion);
            return Result.success();
        } catch (IOException e) {
            // IOException is caught before the general Exception so timeouts and connection errors
            // retry with WorkManager backoff instead of failing.
            Log.w(TAG, "network error, will retry: " + e.getMessage());
            eventLogRepo.logDeltaSyncFailed(CALLER,
                    e.getMessage() != null ? e.getMessage() : "network error");
            return Result.retry();
        } catch (Exception e) {
            Log.e(TAG, "unexpected error in doWork", e);
            // Falls back to the exception's simple class name when it has no message, for example
            // a NullPointerException thrown without text.
            eventLogRepo.logDeltaSyncFailed(CALLER,
                    e.getMessage() != null ? e.getMessage()
                            : e.getClass().getSimpleName());
            return Result.failure();
        }
    }

    /**
     * 返回服务器当前版本字符串；失败返回 null。
     */
    private String fetchVersion(SyncCredentialStore.SyncCredential cred) throws IOException {
        Request request = new Request.Builder()
                .url(cred.apiBaseUrl + "/app/plan/sync/version")
                .header("token", cred.token)
                .build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            JSONObject root = new JSONObject(response.body().string());
            JSONObject data = root.optJSONObject("data");
            // Expects a body like {"data":{"planVersion":...}}; a data that is not an object or
            // has no planVersion yields null.
            return data != null ? data.optString("planVersion", null) : null;
        } catch (IOException e) {
            throw e; // IOException 向上抛出给 doWork 统一处理
        } catch (Exception e) {
            // JSON and other runtime errors become null, which doWork logs and answers with a
            // retry.
            return null;
        }
    }

    /**
     * 返回 delta 条目数组；失败返回 null。
     */
    private JSONArray fetchDelta(SyncCredentialStore.SyncCredential cred) throws IOException {
        // Sends the stored cursor, "0" when none was saved, as the point to take the delta from.
        Request request = new Request.Builder()
                .url(cred.apiBaseUrl + "/app/plan/sync/delta?clientVersion=" + cred.clientVersion)
                .header("token", cred.token)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            JSONObject root = new JSONObject(response.body().string());
            Object data = root.opt("data");
            if (data instanceof JSONArray) return (JSONArray) data;
            return new JSONArray(); // data 不是数组（含 null）则返回空数组，不算错误
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Unlike a non-array data field, a non-2xx status or unparseable body counts as
            // failure and returns null.
            return null;
        }
    }

    /**
     * 将 delta 条目写入 Room。
     * - deleted=true：本地找不到 id 就跳过；找到则删提醒、标签、主计划
     * - 其他：insertSync 覆盖主计划，删旧提醒后重建，有 tagIdList 时解析并替换标签
     */
    private void writeDeltaToRoom(ScheduleRepository scheduleRepo,
                                  RemindRepository remindRepo,
                                  TagRepository tagRepo,
                                  JSONArray items) throws Exception {
        // Used for plans whose zoneId is missing or empty and for the createdTime fallback in
        // jsonToSchedule.
        ZoneId defaultZone = ZoneId.of("Asia/Shanghai");

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // planId is required: getLong throws when it is missing, which stops the loop and
            // fails the whole run.
            long planId = item.getLong("planId");
            // Items without a deleted flag are treated as inserts or overwrites.
            boolean deleted = item.optBoolean("deleted", false);

            if (deleted) {
                deleteLocalSchedule(scheduleRepo, remindRepo, tagRepo, planId);
                continue;
            }

            ScheduleEntity entity = jsonToSchedule(item, defaultZone);
            scheduleRepo.insertSync(entity);

            // Old reminders are removed before reinsertion so ones dropped on the server do not
            // remain locally; an item with no reminders array ends up with none.
            remindRepo.deleteByScheduleIdSync(planId);
            List<RemindEntity> reminders = parseReminders(planId, item.optJSONArray("reminders"));
            for (RemindEntity r : reminders) {
                remindRepo.insertSync(r);
            }

            // An absent tagIdList keeps the existing tag links, while a present but empty or
            // JSON-null list passes an empty list to the replace call.
            if (item.has("tagIdList")) {
                List<Long> tagIds = parseTagIdsFromItem(item);
                tagRepo.replaceScheduleTagsSync(planId, tagIds);
            }
        }
    }

    /**
     * Accepts numbers or numeric strings, so [3, "7", " 12 ", null] gives [3, 7, 12]; blank and
     * "null" entries are skipped, while a non-numeric string throws NumberFormatException and
     * fails the run.
     */
    private List<Long> parseTagIdsFromItem(JSONObject item) {
        List<Long> ids = new ArrayList<>();
        JSONArray tagArr = item.optJSONArray("tagIdList");
        if (tagArr == null) return ids;
        for (int i = 0; i < tagArr.length(); i++) {
            Object value = tagArr.opt(i);
            long tagId;
            if (value instanceof Number) {
                tagId = ((Number) value).longValue();
            } else {
                String text = String.valueOf(value).trim();
                if (text.isEmpty() || "null".equalsIgnoreCase(text)) continue;
                tagId = Long.parseLong(text);
            }
            ids.add(tagId);
        }
        return ids;
    }

    /**
     * 删除本地主计划及其提醒/标签；主计划不存在则静默跳过。
     */
    private void deleteLocalSchedule(ScheduleRepository scheduleRepo,
                                     RemindRepository remindRepo,
                                     TagRepository tagRepo,
                                     long planId) {
        ScheduleEntity plan = scheduleRepo.findByIdOrNull(planId);
        if (plan == null) return;
        // Reminders and tag links are removed before the plan row itself.
        remindRepo.deleteByScheduleIdSync(planId);
        tagRepo.deleteScheduleTagsSync(planId);
        scheduleRepo.deleteSync(plan);
    }

    /**
     * isNull is true for both a missing key and an explicit JSON null, so either leaves the
     * nullable field as Java null; a present value of the wrong type makes getLong or getInt
     * throw.
     */
    private ScheduleEntity jsonToSchedule(JSONObject json, ZoneId defaultZone) throws Exception {
        ScheduleEntity entity = new ScheduleEntity();
        entity.id = json.getLong("planId");
        entity.parentId = json.isNull("parentId") ? null : json.getLong("parentId");
        entity.title = json.optString("title", "");
        entity.remark = json.isNull("remark") ? null : json.optString("remark");
        entity.location = json.isNull("location") ? null : json.optString("location");
        entity.startTime = parseLdt(json.optString("startTime", null));
        entity.endTime = parseLdt(json.optString("endTime", null));
        entity.repeatRule = parseRepeatRule(json.optString("repeatRule", null));
        entity.completed = json.optBoolean("completed", false);
        entity.completedTime = parseLdt(json.optString("completedTime", null));
        entity.repeatEndTime = parseLdt(json.optString("repeatEndTime", null));
        entity.version = json.isNull("version") ? null : json.getLong("version");
        // A plan without the fixedZone key is treated as fixed-zone.
        entity.fixedZone = json.optBoolean("fixedZone", true);
        String zone = json.optString("zoneId", null);
        // An id that ZoneId.of cannot resolve throws, which ends the run with failure.
        entity.zoneId = (zone != null && !zone.isEmpty()) ? ZoneId.of(zone) : defaultZone;
        entity.exdates = json.isNull("exdates") ? null : json.optString("exdates");
        entity.overrideOriginalTime = parseLdt(json.optString("overrideOriginalTime", null));
        entity.generateBy = json.isNull("generateBy") ? null : json.getInt("generateBy");
        entity.priority = json.isNull("priority") ? null : json.getInt("priority");
        entity.lunar = json.optBoolean("lunar", false);
        LocalDateTime created = parseLdt(json.optString("createdTime", null));
        LocalDateTime updated = parseLdt(json.optString("updatedTime", null));
        // createdTime falls back to the current wall-clock time in defaultZone, and updatedTime to
        // createdTime, so neither is left null.
        entity.createdTime = created != null ? created : LocalDateTime.now(defaultZone);
        entity.updatedTime = updated != null ? updated : entity.createdTime;
        return entity;
    }

    /**
     * scheduleId comes from the caller, not the reminder JSON; remindId is required, and any
     * anchor other than exactly "END", including missing or lowercase values, becomes START.
     */
    private List<RemindEntity> parseReminders(long scheduleId, JSONArray arr) throws Exception {
        List<RemindEntity> list = new ArrayList<>();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.getJSONObject(i);
            RemindEntity remind = new RemindEntity();
            remind.id = r.getLong("remindId");
            remind.scheduleId = scheduleId;
            remind.anchor = "END".equals(r.optString("anchor")) ? RemindAnchor.END : RemindAnchor.START;
            remind.advanceSeconds = r.optInt("advanceSeconds", 0);
            remind.playStyle = parsePlayStyle(r.optString("playStyle", null));
            remind.nextRemindTime = r.isNull("nextRemindTime") ? null : r.getLong("nextRemindTime");
            LocalDateTime created = parseLdt(r.optString("createdTime", null));
            LocalDateTime updated = parseLdt(r.optString("updatedTime", null));
            // These fallbacks use the device's default zone, unlike jsonToSchedule, which uses
            // defaultZone.
            remind.createdTime = created != null ? created : LocalDateTime.now();
            remind.updatedTime = updated != null ? updated : remind.createdTime;
            list.add(remind);
        }
        return list;
    }

    // ── 字段解析工具 ──

    private LocalDateTime parseLdt(String s) {
        // The "null" text check matters because optString returns the text null for a JSON null
        // value; unparseable text becomes null instead of failing the item.
        if (s == null || s.isEmpty() || "null".equals(s)) return null;
        try {
            // A date and time separated by a space becomes ISO form by turning the space into T.
            String clean = s.replace(" ", "T");
            return LocalDateTime.parse(clean, LDT_FORMATTER);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * ISO_LOCAL_DATE_TIME accepts values with or without seconds and fractional seconds.
     */
    private static final DateTimeFormatter LDT_FORMATTER =
            DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /**
     * The value must match a RepeatRule constant name exactly, case included; blank or unknown
     * values give null.
     */
    private RepeatRule parseRepeatRule(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) return null;
        try { return RepeatRule.valueOf(value); }
        catch (Exception e) { return null; }
    }

    private CustomLongPlayStyle parsePlayStyle(String value) {
        // Unlike parseRepeatRule, blank or unknown values fall back to ONCE instead of null, and
        // the "null" check ignores case.
        if (value == null || value.isEmpty() || "null".equalsIgnoreCase(value)) return CustomLongPlayStyle.ONCE;
        try { return CustomLongPlayStyle.valueOf(value); }
        catch (IllegalArgumentException e) { return CustomLongPlayStyle.ONCE; }
    }
}
