/*
 * Bridges the schedule library to uni-app JavaScript: every JS method takes a JSON options object
 * and a callback, most first check arguments and the application context, and each answer goes
 * through reply or replyWithData as {code, reason, msg, data}. Writes, tag, profile and log work
 * run in order on the single-thread executor, while getSchedule and listSchedulesByDateRange use a
 * second single-thread queryExecutor. Schedule, reminder and completion changes normally end with
 * AlarmScheduler.reschedule. Two calls finish in platform callbacks: init may request notification
 * permission and resume in onRequestPermissionsResult, and pickCustomSound leaves a pending
 * callback for onActivityResult.
 */
package cn.rentavia.sania.hemera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.zenvirex.dailyschedule.schedulelib.calendar.SystemCalendarSyncEngine;
import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.RemindRepository;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleEventLogRepository;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleListQuery;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleRepository;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.TagRepository;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.ScheduleEventType;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.TagEntity;
import cn.zenvirex.dailyschedule.schedulelib.launch.HemeraLaunchArgStore;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotificationChannels;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSoundHelper;
import cn.zenvirex.dailyschedule.schedulelib.preferences.CalendarSyncSettings;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfile;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfileStore;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.AlarmScheduler;
import cn.rentavia.sania.hemera.sync.PeriodicSyncWorker;
import cn.rentavia.sania.hemera.sync.SyncCredentialStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * uni-app 原生模块。
 *
 * <p>所有响应统一为 {@code { code, reason, msg, data }}，{@code code=0} 成功，{@code code>0} 失败。
 */
public class HemeraModule extends UniModule {

    private static final String TAG = "HemeraModule";

    /**
     * Response codes: 0 is success; 1 is a missing or invalid argument, including an id that
     * matches no schedule; 2 means no context could be obtained from the uni-app instance; 3
     * covers thrown exceptions, cancellations and calls whose work reported failure.
     */
    private static final int CODE_OK = 0;
    private static final int CODE_ERR_PARAMS = 1;
    private static final int CODE_ERR_NOT_INIT = 2;
    private static final int CODE_ERR_FAILED = 3;

    /**
     * Request codes that route platform results back here: onActivityResult handles only
     * REQUEST_PICK_SOUND and onRequestPermissionsResult only REQUEST_POST_NOTIFICATIONS, and both
     * pass every other code to the superclass.
     */
    private static final int REQUEST_PICK_SOUND = 42001;
    private static final int REQUEST_POST_NOTIFICATIONS = 42002;

    /**
     * Two single-thread executors owned by this instance. executor runs writes and most background
     * work strictly in submission order, so a createSchedule followed by setReminders executes in
     * that order; queryExecutor serves getSchedule and listSchedulesByDateRange so those reads do
     * not queue behind writes, though they may run while a write is in progress.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();

    /**
     * State kept between a call and its platform result. Only one request of each kind is held: a
     * second pickCustomSound, or a second init that needs permission, before the first result
     * arrives overwrites the stored callback, and only the latest caller receives a reply.
     */
    private UniJSCallback pendingPickSoundCallback;
    private SaniaRemindSoundCatalog.SoundKind pendingPickSoundKind;
    private UniJSCallback pendingInitCallback;

    /**
     * Set only by performInit once SaniaHemeraRuntime.ensureInitialized returns. Being static and
     * volatile, it is shared by all module instances and its latest value is visible to both the
     * executor thread and the UI thread.
     */
    private static volatile boolean initialized = false;

    /** JS: init({}, cb) */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callback) {
        // Runs on the UI thread because requestPermissions needs the Activity. From API 33, when
        // POST_NOTIFICATIONS is not yet granted and an Activity is available, the callback is
        // parked and performInit runs later from onRequestPermissionsResult; with no Activity,
        // init goes ahead without asking.
        Context ctx = getAppContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        // The permission request returns at once; the JS callback is answered only after the user
        // responds, whatever the answer is.
        if (needsPostNotificationPermission(ctx)) {
            Activity activity = getActivity();
            if (activity != null) {
                this.pendingInitCallback = callback;
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_POST_NOTIFICATIONS);
                return;
            }
        }
        performInit(ctx, callback);
    }

    @UniJSMethod(uiThread = false)
    public void consumeLaunchArg(JSONObject options, UniJSCallback callback) {
        Context ctx = getAppContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        String raw = HemeraLaunchArgStore.consume(ctx);
        JSONObject data = new JSONObject();
        // A null from the store is sent as an empty string, so JS always receives a string in
        // data.raw.
        data.put("raw", raw != null ? raw : "");
        replyWithData(callback, CODE_OK, "ok", data);
    }

    /**
     * Background half of init, shared by the direct path and the permission callback. The steps
     * run in this order on executor; if any throws, the remaining steps are skipped and
     * CODE_ERR_FAILED carries the exception message, while initialized stays true if
     * ensureInitialized had already returned.
     */
    private void performInit(Context ctx, UniJSCallback callback) {
        executor.execute(() -> {
            try {
                SaniaHemeraRuntime.ensureInitialized(ctx);
                initialized = true;
                RemindNotificationChannels.ensureAllWhenNotificationsAllowed(ctx);
                PriorityRemindProfileStore.get(ctx).ensureDefaultsSync();
                SaniaVoiceRemindDefaults.ensureVoiceDefaultRingtone(ctx);
                // Alarms are scheduled last, after the runtime, channels, priority profiles and
                // default voice ringtone have been set up.
                AlarmScheduler.scheduleOnStartup(ctx);
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "init failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /**
     * False below API 33, where POST_NOTIFICATIONS is not a runtime permission; from API 33 on,
     * true until the user has granted it.
     */
    private static boolean needsPostNotificationPermission(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }

    /** JS: generatePlanId() */
    @UniJSMethod(uiThread = false)
    public void generatePlanId(JSONObject options, UniJSCallback callback) {
        // The id is written with HemeraJsonMapper.putLongAsJsSafe, the same helper createSchedule
        // uses for scheduleId.
        long planId = SnowflakeIdGenerator.nextId();
        JSONObject data = new JSONObject();
        HemeraJsonMapper.putLongAsJsSafe(data, "planId", planId);
        replyWithData(callback, CODE_OK, "ok", data);
    }

    // ==================== 日程 CRUD ====================

    /** JS: createSchedule({ ...日程字段, reminders?, tagIds?, skipReschedule? }) */
    @UniJSMethod(uiThread = false)
    public void createSchedule(JSONObject options, UniJSCallback callback) {
        // Only options and the context are checked on the calling thread; field validation happens
        // on executor after parsing, so a missing title still costs a queued task before the error
        // reply.
        if (options == null) {
            reply(callback, CODE_ERR_PARAMS, "options required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                ScheduleRepository scheduleRepo = ScheduleRepository.from(ctx);
                RemindRepository remindRepo = RemindRepository.from(ctx);
                TagRepository tagRepo = TagRepository.from(ctx);

                ScheduleEntity entity = HemeraJsonMapper.parseSchedule(options);
                // title must contain a non-space character, so "  " is rejected; defaults are
                // filled only after both title and startTime pass.
                if (entity.title == null || entity.title.trim().isEmpty()) {
                    reply(callback, CODE_ERR_PARAMS, "title required");
                    return;
                }
                if (entity.startTime == null) {
                    reply(callback, CODE_ERR_PARAMS, "startTime required");
                    return;
                }
                HemeraJsonMapper.fillScheduleDefaults(entity);

                scheduleRepo.insertSync(entity);

                JSONArray reminders = getJsonArray(options, "reminders");
                // Deleting reminders under entity.id before inserting leaves the schedule with
                // exactly the reminders in this request, and none when reminders is absent, empty
                // or unparsable.
                remindRepo.deleteByScheduleIdSync(entity.id);
                insertReminders(remindRepo, entity.id, reminders);

                // Tags are touched only when the key is present, so an omitted tagIds leaves tags
                // alone; the value itself goes through getJsonArray and parseTagIds.
                if (options.containsKey("tagIds")) {
                    tagRepo.replaceScheduleTagsSync(entity.id, HemeraJsonMapper.parseTagIds(getJsonArray(options, "tagIds")));
                }

                // With skipReschedule true the alarms are not recomputed here; a later
                // reschedule({}) call, or any change made without the flag, recomputes them.
                if (!shouldSkipReschedule(options)) {
                    AlarmScheduler.reschedule(ctx, "js_create");
                }

                JSONObject data = new JSONObject();
                HemeraJsonMapper.putLongAsJsSafe(data, "scheduleId", entity.id);
                replyWithData(callback, CODE_OK, "ok", data);
            } catch (Exception e) {
                Log.e(TAG, "createSchedule failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: updateSchedule({ id, ...字段 }) */
    @UniJSMethod(uiThread = false)
    public void updateSchedule(JSONObject options, UniJSCallback callback) {
        // parseLongField runs once here to validate and again inside the task to read the id; this
        // null check is what makes the later unboxing to long safe.
        if (options == null || HemeraJsonMapper.parseLongField(options, "id") == null) {
            reply(callback, CODE_ERR_PARAMS, "id required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                ScheduleRepository scheduleRepo = ScheduleRepository.from(ctx);
                RemindRepository remindRepo = RemindRepository.from(ctx);
                TagRepository tagRepo = TagRepository.from(ctx);

                long id = HemeraJsonMapper.parseLongField(options, "id");
                ScheduleEntity existing = scheduleRepo.findByIdOrNull(id);
                if (existing == null) {
                    reply(callback, CODE_ERR_PARAMS, "schedule not found");
                    return;
                }

                // The patch is a full parse of options, so fields missing from options come out
                // null or default; the lines below and mergeSchedule decide per field whether that
                // counts as absent.
                ScheduleEntity patch = HemeraJsonMapper.parseSchedule(options);
                // Fields that the update leaves out keep their stored values.
                if (!options.containsKey("repeatEndTime")) patch.repeatEndTime = existing.repeatEndTime;
                if (!options.containsKey("lunar")) patch.lunar = existing.lunar;
                if (!options.containsKey("fixedZone")) patch.fixedZone = existing.fixedZone;
                if (!options.containsKey("completed")) patch.completed = existing.completed;
                mergeSchedule(existing, patch);
                // updatedTime becomes the current time unless the caller supplied one, which
                // mergeSchedule has already copied onto existing.
                if (patch.updatedTime == null) {
                    existing.updatedTime = LocalDateTime.now();
                }
                scheduleRepo.updateSync(existing);

                // Reminders are replaced only when reminders resolves to an array: an absent key
                // keeps the stored ones, [] removes them all, and a non-empty array replaces them.
                JSONArray reminders = getJsonArray(options, "reminders");
                if (reminders != null) {
                    remindRepo.deleteByScheduleIdSync(id);
                    insertReminders(remindRepo, id, reminders);
                }
                if (options.containsKey("tagIds")) {
                    tagRepo.replaceScheduleTagsSync(id, HemeraJsonMapper.parseTagIds(getJsonArray(options, "tagIds")));
                }

                if (!shouldSkipReschedule(options)) {
                    AlarmScheduler.reschedule(ctx, "js_update");
                }
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "updateSchedule failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: deleteSchedule({ id }) */
    @UniJSMethod(uiThread = false)
    public void deleteSchedule(JSONObject options, UniJSCallback callback) {
        if (options == null || HemeraJsonMapper.parseLongField(options, "id") == null) {
            reply(callback, CODE_ERR_PARAMS, "id required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                ScheduleRepository scheduleRepo = ScheduleRepository.from(ctx);
                RemindRepository remindRepo = RemindRepository.from(ctx);
                TagRepository tagRepo = TagRepository.from(ctx);

                long id = HemeraJsonMapper.parseLongField(options, "id");
                ScheduleEntity existing = scheduleRepo.findByIdOrNull(id);
                if (existing == null) {
                    reply(callback, CODE_ERR_PARAMS, "schedule not found");
                    return;
                }

                // Reminders and tag links are removed before the schedule row. These are separate
                // calls, so an exception partway leaves the earlier deletions in place and the
                // reply is CODE_ERR_FAILED.
                remindRepo.deleteByScheduleIdSync(id);
                tagRepo.deleteScheduleTagsSync(id);
                scheduleRepo.deleteSync(existing);

                if (!shouldSkipReschedule(options)) {
                    AlarmScheduler.reschedule(ctx, "js_delete");
                }
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "deleteSchedule failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: getSchedule({ id }) */
    @UniJSMethod(uiThread = false)
    public void getSchedule(JSONObject options, UniJSCallback callback) {
        if (options == null || HemeraJsonMapper.parseLongField(options, "id") == null) {
            reply(callback, CODE_ERR_PARAMS, "id required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        // Runs on queryExecutor, so it does not wait for queued writes and may read while one is
        // still running.
        queryExecutor.execute(() -> {
            try {
                ScheduleRepository scheduleRepo = ScheduleRepository.from(ctx);
                RemindRepository remindRepo = RemindRepository.from(ctx);
                TagRepository tagRepo = TagRepository.from(ctx);

                long id = HemeraJsonMapper.parseLongField(options, "id");
                ScheduleEntity entity = scheduleRepo.findByIdOrNull(id);
                if (entity == null) {
                    reply(callback, CODE_ERR_PARAMS, "schedule not found");
                    return;
                }

                // Passing null as the occurrence start gives the master schedule's JSON, whereas
                // the expanded listing passes each occurrence's start.
                JSONObject schedule = HemeraJsonMapper.toScheduleJson(
                        entity,
                        null,
                        remindRepo.findByScheduleIdSync(id),
                        tagRepo.findTagsByPlanIdSync(id));
                replyWithData(callback, CODE_OK, "ok", schedule);
            } catch (Exception e) {
                Log.e(TAG, "getSchedule failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: listSchedulesByDateRange({ startTime, endTime, pageNum?, pageSize?, tagIds?, expandRepeat?, completed?, priority? }) */
    @UniJSMethod(uiThread = false)
    public void listSchedulesByDateRange(JSONObject options, UniJSCallback callback) {
        // getLong returns null for both a missing key and a null value, so either is rejected
        // before any work is queued.
        if (options == null || options.getLong("startTime") == null || options.getLong("endTime") == null) {
            reply(callback, CODE_ERR_PARAMS, "startTime and endTime required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        queryExecutor.execute(() -> {
            try {
                ScheduleRepository scheduleRepo = ScheduleRepository.from(ctx);
                RemindRepository remindRepo = RemindRepository.from(ctx);
                TagRepository tagRepo = TagRepository.from(ctx);

                LocalDateTime start = HemeraJsonMapper.epochToLocalDateTime(options.getLong("startTime"));
                LocalDateTime end = HemeraJsonMapper.epochToLocalDateTime(options.getLong("endTime"));
                if (start == null || end == null) {
                    reply(callback, CODE_ERR_PARAMS, "invalid time range");
                    return;
                }

                // expandRepeat defaults to true: only a value that getBooleanValue reads as false
                // lists master rows instead of occurrences.
                boolean expandRepeat = !options.containsKey("expandRepeat") || options.getBooleanValue("expandRepeat");
                // Paging: pageNum below 1 becomes 1, and a pageSize that is absent, 0 or negative
                // disables paging (offset 0, limit Integer.MAX_VALUE). Example: pageNum 3 and
                // pageSize 20 give offset 40 and limit 20, that is items 41 to 60; pageNum 0 with
                // pageSize 20 gives offset 0.
                int pageNum = options.containsKey("pageNum") ? Math.max(options.getIntValue("pageNum"), 1) : 1;
                int pageSize = options.containsKey("pageSize") ? options.getIntValue("pageSize") : 0;
                int offset = pageSize > 0 ? (pageNum - 1) * pageSize : 0;
                int limit = pageSize > 0 ? pageSize : Integer.MAX_VALUE;

                // completed and priority stay null when not given, which means no filter on that
                // field.
                Boolean completed = options.containsKey("completed")
                        ? options.getBoolean("completed")
                        : null;
                Integer priority = options.getInteger("priority");

                JSONArray tagIdsParam = getJsonArray(options, "tagIds");
                // null means no tag filter; an empty list means tags were given but matched no
                // plan, which yields zero records.
                List<Long> tagFilterPlanIds = parseTagPlanIds(tagIdsParam, tagRepo);

                JSONArray records = new JSONArray();
                int total;

                // Master branch: start and end are only validated, since the paged query receives
                // offset, limit and the filters but no time bounds; total comes from the
                // repository.
                if (!expandRepeat) {
                    ScheduleListQuery.PagedMasters page = scheduleRepo.listMastersPagedSync(
                            offset, limit, completed, priority, tagFilterPlanIds);
                    total = page.total;
                    for (ScheduleEntity master : page.records) {
                        records.add(HemeraJsonMapper.toScheduleJson(
                                master,
                                null,
                                remindRepo.findByScheduleIdSync(master.id),
                                tagRepo.findTagsByPlanIdSync(master.id)));
                    }
                } else {
                    // Expanded branch: every occurrence in the range is loaded, filtered in memory
                    // by completion, priority and tags, counted, then paged, so total counts
                    // occurrences rather than schedules. Reminders and tags are fetched again for
                    // each occurrence of the same schedule.
                    List<ScheduleListQuery.ExpandedEntry> expanded =
                            scheduleRepo.listExpandedInRangeSync(start, end);
                    List<ScheduleListQuery.ExpandedEntry> filtered =
                            ScheduleListQuery.filterExpandedEntries(expanded, completed, priority);
                    if (tagFilterPlanIds != null) {
                        filtered = filterExpandedByPlanIds(filtered, tagFilterPlanIds);
                    }
                    total = filtered.size();
                    for (ScheduleListQuery.ExpandedEntry entry :
                            ScheduleListQuery.pageExpandedEntries(filtered, offset, limit)) {
                        ScheduleEntity schedule = entry.schedule;
                        JSONObject json = HemeraJsonMapper.toScheduleJson(
                                schedule,
                                entry.occurrenceStart,
                                remindRepo.findByScheduleIdSync(schedule.id),
                                tagRepo.findTagsByPlanIdSync(schedule.id));
                        records.add(json);
                    }
                }

                JSONObject data = new JSONObject();
                data.put("records", records);
                data.put("total", total);
                replyWithData(callback, CODE_OK, "ok", data);
            } catch (Exception e) {
                Log.e(TAG, "listSchedulesByDateRange failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** 标签 ID 转为计划 ID 列表；未传标签返回 null（不过滤），标签全部无效返回空列表 */
    private static List<Long> parseTagPlanIds(JSONArray tagIds, TagRepository tagRepo) {
        // Each element is parsed from its string form, so 7 and "7" both count, while nulls and
        // non-numeric entries are skipped. Example: ["3", null, "x", 7] gives ids [3, 7], which
        // are then mapped to plan ids by any matching tag.
        if (tagIds == null || tagIds.isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < tagIds.size(); i++) {
            Object raw = tagIds.get(i);
            if (raw == null) {
                continue;
            }
            try {
                ids.add(Long.parseLong(String.valueOf(raw)));
            } catch (NumberFormatException ignored) {
            }
        }
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return tagRepo.findPlanIdsByAnyTagIdsSync(ids);
    }

    /**
     * Keeps entries whose schedule id is in planIds and drops entries with a null id; an empty
     * planIds returns at once with nothing kept. contains on a List is a linear scan, so cost
     * grows with entries times plan ids.
     */
    private static List<ScheduleListQuery.ExpandedEntry> filterExpandedByPlanIds(
            List<ScheduleListQuery.ExpandedEntry> entries, List<Long> planIds) {
        if (planIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<ScheduleListQuery.ExpandedEntry> result = new ArrayList<>();
        for (ScheduleListQuery.ExpandedEntry entry : entries) {
            if (entry.schedule.id != null && planIds.contains(entry.schedule.id)) {
                result.add(entry);
            }
        }
        return result;
    }

    // ==================== 标签 ====================

    /** JS: listTags({ userId? }) */
    @UniJSMethod(uiThread = false)
    public void listTags(JSONObject options, UniJSCallback callback) {
        // options may be null here; without a userId every active tag is listed. This read runs on
        // executor, not queryExecutor, so it waits behind queued writes.
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                TagRepository tagRepo = TagRepository.from(ctx);
                Long userId = options != null ? options.getLong("userId") : null;
                List<TagEntity> tags = userId != null
                        ? tagRepo.listActiveByUserIdSync(userId)
                        : tagRepo.listActiveSync();
                replyWithData(callback, CODE_OK, "ok", HemeraJsonMapper.toTagJsonArray(tags));
            } catch (Exception e) {
                Log.e(TAG, "listTags failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: saveTag({ tagName, ... }) */
    @UniJSMethod(uiThread = false)
    public void saveTag(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            reply(callback, CODE_ERR_PARAMS, "options required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                TagEntity tag = HemeraJsonMapper.parseTag(options);
                // tagName must contain a non-space character. The returned tagId is put as a plain
                // long, not through putLongAsJsSafe as scheduleId and planId are.
                if (tag.tagName == null || tag.tagName.trim().isEmpty()) {
                    reply(callback, CODE_ERR_PARAMS, "tagName required");
                    return;
                }
                long tagId = TagRepository.from(ctx).saveSync(tag);
                JSONObject data = new JSONObject();
                data.put("tagId", tagId);
                replyWithData(callback, CODE_OK, "ok", data);
            } catch (Exception e) {
                Log.e(TAG, "saveTag failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: deleteTag({ tagId }) */
    @UniJSMethod(uiThread = false)
    public void deleteTag(JSONObject options, UniJSCallback callback) {
        if (options == null || options.getLong("tagId") == null) {
            reply(callback, CODE_ERR_PARAMS, "tagId required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                // getLongValue is safe after the null check above; the reply is ok unless
                // softDeleteSync throws.
                TagRepository.from(ctx).softDeleteSync(options.getLongValue("tagId"));
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "deleteTag failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: initDefaultTags({ userId? }) */
    @UniJSMethod(uiThread = false)
    public void initDefaultTags(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                // userId falls back to 1 when options or userId is missing. The active tag list is
                // returned whether or not defaults were created, and created tells which case
                // occurred.
                long userId = options != null && options.getLong("userId") != null
                        ? options.getLongValue("userId") : 1L;
                TagRepository tagRepo = TagRepository.from(ctx);
                boolean created = tagRepo.initDefaultTagsIfEmptySync(userId);
                List<TagEntity> tags = tagRepo.listActiveByUserIdSync(userId);
                JSONObject data = new JSONObject();
                data.put("created", created);
                data.put("tags", HemeraJsonMapper.toTagJsonArray(tags));
                replyWithData(callback, CODE_OK, "ok", data);
            } catch (Exception e) {
                Log.e(TAG, "initDefaultTags failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: upsertTags({ tags: [...] }) */
    @UniJSMethod(uiThread = false)
    public void upsertTags(JSONObject options, UniJSCallback callback) {
        if (options == null || getJsonArray(options, "tags") == null) {
            reply(callback, CODE_ERR_PARAMS, "tags required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                JSONArray arr = getJsonArray(options, "tags");
                List<TagEntity> tags = new ArrayList<>();
                // Rows that are not JSON objects, such as numbers, strings or nulls, are skipped
                // silently; if none remain, insertAllSync receives an empty list and the reply is
                // still ok.
                for (int i = 0; i < arr.size(); i++) {
                    Object row = arr.get(i);
                    if (row instanceof JSONObject) {
                        tags.add(HemeraJsonMapper.parseTag((JSONObject) row));
                    }
                }
                TagRepository.from(ctx).insertAllSync(tags);
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "upsertTags failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    // ==================== 提醒 ====================

    /** JS: setReminders({ scheduleId, reminders: [{...}] }) */
    @UniJSMethod(uiThread = false)
    public void setReminders(JSONObject options, UniJSCallback callback) {
        // Both keys are checked before queueing; getJsonArray runs again inside the task to read
        // the reminders.
        if (options == null
                || HemeraJsonMapper.parseLongField(options, "scheduleId") == null
                || getJsonArray(options, "reminders") == null) {
            reply(callback, CODE_ERR_PARAMS, "scheduleId and reminders required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                ScheduleRepository scheduleRepo = ScheduleRepository.from(ctx);
                RemindRepository remindRepo = RemindRepository.from(ctx);
                long scheduleId = HemeraJsonMapper.parseLongField(options, "scheduleId");
                ScheduleEntity schedule = scheduleRepo.findByIdOrNull(scheduleId);
                if (schedule == null) {
                    reply(callback, CODE_ERR_PARAMS, "schedule not found");
                    return;
                }

                // The whole reminder set is replaced, so [] removes every reminder. skipReschedule
                // is not read here, so alarms are always recomputed.
                remindRepo.deleteByScheduleIdSync(scheduleId);
                insertReminders(remindRepo, scheduleId, getJsonArray(options, "reminders"));
                AlarmScheduler.reschedule(ctx, "js_set_reminders");
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "setReminders failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    // ==================== 优先级与完成状态 ====================

    /** JS: getPriorityProfiles() — 返回 PriorityRemindProfile 实体数组 */
    @UniJSMethod(uiThread = false)
    public void getPriorityProfiles(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                PriorityRemindProfileStore store = PriorityRemindProfileStore.get(ctx);
                // The same profile and ringtone seeding that performInit does runs here too, so
                // defaults are ensured before listing independent of init.
                store.ensureDefaultsSync();
                SaniaVoiceRemindDefaults.ensureVoiceDefaultRingtone(ctx);
                JSONArray arr = new JSONArray();
                Context appCtx = getAppContext();
                for (PriorityRemindProfile profile : store.listAllSync()) {
                    // Stored URIs are normalized through SaniaRemindSoundCatalog on the listed
                    // objects before serialization; with no application context they are sent as
                    // stored.
                    if (appCtx != null) {
                        profile.shortSoundUri =
                                SaniaRemindSoundCatalog.normalizeStoredUri(appCtx, profile.shortSoundUri);
                        profile.longSoundUri =
                                SaniaRemindSoundCatalog.normalizeStoredUri(appCtx, profile.longSoundUri);
                    }
                    arr.add(HemeraJsonMapper.toPriorityProfileJson(profile));
                }
                replyWithData(callback, CODE_OK, "ok", arr);
            } catch (Exception e) {
                Log.e(TAG, "getPriorityProfiles failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: setPriorityProfile({ priority, ... }) */
    @UniJSMethod(uiThread = false)
    public void setPriorityProfile(JSONObject options, UniJSCallback callback) {
        if (options == null || options.getInteger("priority") == null) {
            reply(callback, CODE_ERR_PARAMS, "priority required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                Context appCtx = getAppContext();
                PriorityRemindProfile profile = HemeraJsonMapper.parsePriorityProfile(options);
                if (appCtx != null) {
                    profile.shortSoundUri =
                            SaniaRemindSoundCatalog.normalizeStoredUri(appCtx, profile.shortSoundUri);
                    profile.longSoundUri =
                            SaniaRemindSoundCatalog.normalizeStoredUri(appCtx, profile.longSoundUri);
                    // After normalization the two sounds are made equal with the short one
                    // winning: a non-empty short URI is copied to long, otherwise a non-empty long
                    // URI is copied to short, and if both are null or empty they stay so. Example:
                    // short empty, long U gives short U and long U. Without an application context
                    // none of this runs.
                    if (profile.shortSoundUri != null && !profile.shortSoundUri.isEmpty()) {
                        profile.longSoundUri = profile.shortSoundUri;
                    } else if (profile.longSoundUri != null && !profile.longSoundUri.isEmpty()) {
                        profile.shortSoundUri = profile.longSoundUri;
                    }
                }
                PriorityRemindProfileStore.get(ctx).upsertSync(profile);
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "setPriorityProfile failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: setCompleted({ scheduleId, completed, occurrenceTime? }) */
    @UniJSMethod(uiThread = false)
    public void setCompleted(JSONObject options, UniJSCallback callback) {
        if (options == null || HemeraJsonMapper.parseLongField(options, "scheduleId") == null) {
            reply(callback, CODE_ERR_PARAMS, "scheduleId required");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                // completed reads false when missing, so setCompleted({scheduleId}) marks the
                // schedule not completed; occurrenceTime is passed through epochToLocalDateTime as
                // given. skipReschedule is not read, so alarms are always recomputed.
                ScheduleRepository.from(ctx).setCompletedSync(
                        HemeraJsonMapper.parseLongField(options, "scheduleId"),
                        options.getBooleanValue("completed"),
                        HemeraJsonMapper.epochToLocalDateTime(options.getLong("occurrenceTime")));
                AlarmScheduler.reschedule(ctx, "js_set_completed");
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "setCompleted failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** JS: reschedule({}) */
    @UniJSMethod(uiThread = false)
    public void reschedule(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                // Runs on executor behind any queued writes, so it sees changes from earlier
                // calls, including those sent with skipReschedule.
                AlarmScheduler.reschedule(ctx, "js_reschedule");
                reply(callback, CODE_OK, "ok");
            } catch (Exception e) {
                Log.e(TAG, "reschedule failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    // ==================== 铃声 ====================

    /** JS: listBuiltinSounds({}) — 返回 SHORT 类内置铃声 */
    @UniJSMethod(uiThread = false)
    public void listBuiltinSounds(JSONObject options, UniJSCallback callback) {
        // Runs directly on the bridge thread with no executor, and lists only SHORT catalog
        // entries after the system-default item.
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        SaniaRemindSoundCatalog.SoundKind kind = SaniaRemindSoundCatalog.SoundKind.SHORT;

        JSONArray list = new JSONArray();

        // 系统默认提示音（uri 为空），置于内置表之前作为第一项
        JSONObject systemDefault = new JSONObject();
        systemDefault.put("key", "system_default");
        systemDefault.put("label", ctx.getString(R.string.sound_system_default));
        // uri is put as null explicitly and durationSeconds as 0, so the first item has the same
        // keys as the catalog items below.
        systemDefault.put("uri", null);
        systemDefault.put("durationSeconds", 0);
        list.add(systemDefault);

        for (SaniaRemindSoundCatalog.Entry entry : SaniaRemindSoundCatalog.entries(kind)) {
            JSONObject item = new JSONObject();
            item.put("key", entry.key);
            item.put("label", entry.label(ctx));
            item.put("uri", entry.uri(ctx).toString());
            item.put("durationSeconds", entry.durationSeconds);
            list.add(item);
        }
        replyWithData(callback, CODE_OK, "ok", list);
    }

    /** JS: resolveSoundTitle({ uri?: string, kind?: "SHORT"|"LONG" }) */
    @UniJSMethod(uiThread = false)
    public void resolveSoundTitle(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        String rawUri = options != null ? options.getString("uri") : null;
        SaniaRemindSoundCatalog.SoundKind kind =
                parseSoundKind(options != null ? options.getString("kind") : null);
        // An absent or empty uri becomes null and an unknown kind becomes SHORT, so resolveTitle
        // is still called and its title is returned.
        Uri uri = rawUri == null || rawUri.isEmpty() ? null : Uri.parse(rawUri);
        JSONObject data = new JSONObject();
        data.put("title", SaniaRemindSoundCatalog.resolveTitle(ctx, uri, kind));
        replyWithData(callback, CODE_OK, "ok", data);
    }

    /** JS: pickCustomSound({ kind?: "SHORT"|"LONG" }) 无 kind 默认 SHORT；仅返回 !=null 且可读音频 */
    @UniJSMethod(uiThread = true)
    public void pickCustomSound(JSONObject options, UniJSCallback callback) {
        // Runs on the UI thread because it starts an Activity. The callback and kind are stored
        // before launching the picker and consumed by onActivityResult; if launching throws, both
        // are cleared and the error is reported at once.
        Activity activity = getActivity();
        if (activity == null) {
            reply(callback, CODE_ERR_FAILED, "activity unavailable");
            return;
        }
        Context ctx = getAppContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        pendingPickSoundCallback = callback;
        pendingPickSoundKind =
                parseSoundKind(options != null ? options.getString("kind") : null);
        // ACTION_OPEN_DOCUMENT with the persistable read flag lets onActivityResult take a
        // persistable permission, so the chosen URI stays readable after the app restarts.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_SOUND);
        } catch (Exception e) {
            pendingPickSoundCallback = null;
            pendingPickSoundKind = null;
            reply(callback, CODE_ERR_FAILED, e.getMessage());
        }
    }

    /** JS: previewSound({ uri?: string, soundChannel?: string, loop?: boolean }) */
    @UniJSMethod(uiThread = false)
    public void previewSound(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        String rawUri = options != null ? options.getString("uri") : null;
        // An empty or absent uri becomes null, soundChannel defaults to NOTIFICATION and loop to
        // false; runs on the calling thread, and the reply follows the boolean returned by
        // SaniaRemindSoundPreview.play.
        Uri uri = rawUri == null || rawUri.isEmpty() ? null : Uri.parse(rawUri);
        RemindSoundChannel channel =
                parseSoundChannel(options != null ? options.getString("soundChannel") : null);
        boolean loop = options != null && options.getBooleanValue("loop");
        boolean ok = SaniaRemindSoundPreview.play(ctx, uri, channel, loop);
        if (ok) {
            reply(callback, CODE_OK, "ok");
        } else {
            reply(callback, CODE_ERR_FAILED, "preview failed");
        }
    }

    /** JS: stopSoundPreview({}) */
    @UniJSMethod(uiThread = false)
    public void stopSoundPreview(JSONObject options, UniJSCallback callback) {
        // Needs no context and replies ok whatever the preview state.
        SaniaRemindSoundPreview.stop();
        reply(callback, CODE_OK, "ok");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults are not consulted, so init continues whether or not permission was granted.
        // The pending callback is cleared before performInit, so a repeated result for this code
        // finds null and does nothing; with no application context the callback receives no reply.
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            UniJSCallback cb = pendingInitCallback;
            pendingInitCallback = null;
            Context ctx = getAppContext();
            if (ctx != null && cb != null) {
                performInit(ctx, cb);
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_SOUND) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // kind is captured and both pending fields cleared before any reply, so a later result
        // cannot reuse this callback; a missing kind falls back to SHORT, and a result with no
        // stored callback is dropped.
        UniJSCallback callback = pendingPickSoundCallback;
        SaniaRemindSoundCatalog.SoundKind kind =
                pendingPickSoundKind != null
                        ? pendingPickSoundKind
                        : SaniaRemindSoundCatalog.SoundKind.SHORT;
        pendingPickSoundCallback = null;
        pendingPickSoundKind = null;
        if (callback == null) {
            return;
        }
        // A non-OK result code, or no returned URI, is reported as cancelled with CODE_ERR_FAILED.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            reply(callback, CODE_ERR_FAILED, "cancelled");
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        Uri uri = data.getData();
        try {
            // Taking the persistable grant throws SecurityException when the provider did not
            // offer one; that is ignored and the readability check below decides the outcome.
            ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
        if (!RemindSoundHelper.isReadableAudioUri(ctx, uri)) {
            reply(callback, CODE_ERR_FAILED, "unreadable audio");
            return;
        }
        JSONObject result = new JSONObject();
        result.put("uri", uri.toString());
        result.put("title", SaniaRemindSoundCatalog.resolveTitle(ctx, uri, kind));
        replyWithData(callback, CODE_OK, "ok", result);
    }

    // ==================== 事件日志 ====================

    /** JS: listEventLogs({ eventType? }) */
    @UniJSMethod(uiThread = false)
    public void listEventLogs(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        String rawEventType = options != null ? options.getString("eventType") : null;
        // An empty eventType means no filter, like an absent one; otherwise the filter is an
        // exact, case-sensitive match on row.eventType.
        final String eventTypeFilter =
                rawEventType != null && rawEventType.isEmpty() ? null : rawEventType;
        executor.execute(() -> {
            try {
                List<ScheduleEventLogEntity> rows =
                        ScheduleEventLogRepository.from(ctx).queryRecent7DaysSync();
                JSONArray logs = new JSONArray();
                for (ScheduleEventLogEntity row : rows) {
                    if (eventTypeFilter != null && !eventTypeFilter.equals(row.eventType)) {
                        continue;
                    }
                    logs.add(HemeraJsonMapper.toEventLogJson(row));
                }

                JSONObject data = new JSONObject();
                data.put("logs", logs);
                // totalCount counts every row from the seven-day query and filteredCount only the
                // matching ones. Example: 50 rows of which 12 match give totalCount 50 and
                // filteredCount 12.
                data.put("totalCount", rows.size());
                data.put("filteredCount", logs.size());
                data.put("eventTypes", buildEventTypeFilters());
                replyWithData(callback, CODE_OK, "ok", data);
            } catch (Exception e) {
                Log.e(TAG, "listEventLogs failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /**
     * Timestamp for export file names, formatted with Locale.US so the digits stay ASCII;
     * resolution is one second.
     */
    private static final DateTimeFormatter EVENT_LOG_FILE_FMT =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US);

    /** JS: exportEventLogs({ eventType? }) */
    @UniJSMethod(uiThread = false)
    public void exportEventLogs(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        String rawEventType = options != null ? options.getString("eventType") : null;
        final String eventTypeFilter =
                rawEventType != null && rawEventType.isEmpty() ? null : rawEventType;
        executor.execute(() -> {
            try {
                List<ScheduleEventLogEntity> rows =
                        ScheduleEventLogRepository.from(ctx).queryRecent7DaysSync();
                List<ScheduleEventLogEntity> filtered = new ArrayList<>();
                for (ScheduleEventLogEntity row : rows) {
                    if (eventTypeFilter != null && !eventTypeFilter.equals(row.eventType)) {
                        continue;
                    }
                    filtered.add(row);
                }
                // An empty result after filtering is an error, so no empty file is ever written.
                if (filtered.isEmpty()) {
                    reply(callback, CODE_ERR_FAILED, "no logs to export");
                    return;
                }
                // The same text is both written to the file and returned as exportText.
                String content = SaniaScheduleEventLogFormatter.formatExportText(filtered);
                File file = writeEventLogFile(ctx, content);
                String filePath = file.getAbsolutePath();
                JSONObject data = new JSONObject();
                data.put("filePath", filePath);
                data.put("count", filtered.size());
                data.put("exportText", content);
                replyWithData(callback, CODE_OK, "ok", data);
            } catch (Exception e) {
                Log.e(TAG, "exportEventLogs failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    // ==================== 工具方法 ====================

    private void insertReminders(RemindRepository remindRepo, long scheduleId, JSONArray reminders) {
        // A null or empty array adds nothing; elements that getJSONObject returns as null are
        // skipped.
        if (reminders == null || reminders.isEmpty()) {
            return;
        }
        for (int i = 0; i < reminders.size(); i++) {
            JSONObject row = reminders.getJSONObject(i);
            if (row == null) {
                continue;
            }
            // A caller-supplied id is kept, so resending a reminder preserves its id.
            RemindEntity reminder = HemeraJsonMapper.parseReminder(row, scheduleId);
            if (row.getLong("id") == null) {
                // A reminder without an id gets a new snowflake id, unique across schedules.
                reminder.id = SnowflakeIdGenerator.nextId();
            }
            // Defaults are filled after the id is settled and before the insert.
            HemeraJsonMapper.fillReminderDefaults(reminder);
            remindRepo.insertSync(reminder);
        }
    }

    /**
     * Most fields change only when the patch value is non-null. title also ignores an empty
     * string, so it can never be cleared, while remark and location accept "" and can be blanked
     * but never set to null.
     */
    private static void mergeSchedule(ScheduleEntity target, ScheduleEntity patch) {
        if (patch.title != null && !patch.title.isEmpty()) target.title = patch.title;
        if (patch.remark != null) target.remark = patch.remark;
        if (patch.location != null) target.location = patch.location;
        if (patch.startTime != null) target.startTime = patch.startTime;
        if (patch.endTime != null) target.endTime = patch.endTime;
        // repeatRule follows the patch whenever the patch carries a startTime, even when
        // patch.repeatRule is null, so an update with startTime but no repeatRule leaves the
        // schedule with a null rule.
        if (patch.repeatRule != null || patch.startTime != null) {
            target.repeatRule = patch.repeatRule;
        }
        // These fields are copied with no null check. updateSchedule fills those that an update
        // omits with the stored values, so only an explicit value changes them.
        target.repeatEndTime = patch.repeatEndTime;
        target.lunar = patch.lunar;
        if (patch.priority != null) target.priority = patch.priority;
        target.fixedZone = patch.fixedZone;
        if (patch.zoneId != null) target.zoneId = patch.zoneId;

        // completed is always taken from the patch (the stored value when the update omits it).
        // When it is false, the branch below clears completedTime.
        target.completed = patch.completed;
        if (!patch.completed) {
            target.completedTime = null;
        } else if (patch.completedTime != null) {
            target.completedTime = patch.completedTime;
        }

        // The remaining fields, createdTime and version among them, are overwritten only by
        // non-null patch values.
        if (patch.parentId != null) target.parentId = patch.parentId;
        if (patch.version != null) target.version = patch.version;
        if (patch.exdates != null) target.exdates = patch.exdates;
        if (patch.overrideOriginalTime != null) {
            target.overrideOriginalTime = patch.overrideOriginalTime;
        }
        if (patch.generateBy != null) target.generateBy = patch.generateBy;
        if (patch.createdTime != null) target.createdTime = patch.createdTime;
        if (patch.updatedTime != null) target.updatedTime = patch.updatedTime;
    }

    private static boolean isInRange(LocalDateTime time, LocalDateTime start, LocalDateTime end) {
        // Both bounds are inclusive, so a time equal to start or end is inside, and a null time
        // gives false; start and end must be non-null, because isBefore and isAfter throw
        // NullPointerException on null.
        return time != null && !time.isBefore(start) && !time.isAfter(end);
    }

    /**
     * Application context of the uni-app instance, or null when the instance or its context is
     * missing. JS methods use this rather than the page context, so objects built from it do not
     * hold the Activity.
     */
    private Context getAppContext() {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            return mUniSDKInstance.getContext().getApplicationContext();
        }
        return null;
    }

    /**
     * Non-null only when the instance context is itself an Activity; otherwise pickCustomSound
     * fails with CODE_ERR_FAILED and init skips the permission request.
     */
    private Activity getActivity() {
        if (mUniSDKInstance == null) {
            return null;
        }
        Context ctx = mUniSDKInstance.getContext();
        return ctx instanceof Activity ? (Activity) ctx : null;
    }

    /**
     * Alias for getAppContext, so it never returns the Activity.
     */
    private Context getContext() {
        return getAppContext();
    }

    /** 兼容 JSON 数组、List、类数组对象以及 uni 桥接传入的 JSON 字符串 */
    @SuppressWarnings("unchecked")
    private static JSONArray getJsonArray(JSONObject options, String key) {
        // A JSONArray is returned as is, a List is copied into a new JSONArray, a String is parsed
        // as JSON with parse failure giving null, and any other type gives null.
        Object raw = options.get(key);
        if (raw == null) {
            return null;
        }
        if (raw instanceof JSONArray) {
            return (JSONArray) raw;
        }
        if (raw instanceof List) {
            JSONArray array = new JSONArray();
            array.addAll((List<?>) raw);
            return array;
        }
        // Array-like object: a positive length is used as given; otherwise consecutive keys from
        // "0" are counted. Example: {"0":a,"1":b,"3":c} without length gives [a, b]; with length 4
        // it gives [a, b, c], since missing indexes are skipped.
        if (raw instanceof JSONObject) {
            JSONObject map = (JSONObject) raw;
            int len = map.getIntValue("length");
            if (len <= 0) {
                len = 0;
                while (map.containsKey(String.valueOf(len))) {
                    len++;
                }
            }
            JSONArray array = new JSONArray();
            for (int i = 0; i < len; i++) {
                String k = String.valueOf(i);
                if (map.containsKey(k)) {
                    array.add(map.get(k));
                }
            }
            return array;
        }
        if (raw instanceof String) {
            try {
                return JSONArray.parseArray((String) raw);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean shouldSkipReschedule(JSONObject options) {
        // False for null options or a missing flag, so rescheduling is the default.
        return options != null && options.getBooleanValue("skipReschedule");
    }

    /** uni 通用响应：{ code, reason, msg } */
    private void reply(UniJSCallback callback, int code, String msg) {
        // A null callback makes the reply a no-op. reason is derived from code and is "success"
        // only for CODE_OK.
        if (callback == null) {
            return;
        }
        callback.invoke(buildResponse(code, code == CODE_OK ? "success" : "error", msg));
    }

    /** uni 通用响应：{ code, reason, msg, data } */
    private void replyWithData(UniJSCallback callback, int code, String msg, Object data) {
        if (callback == null) {
            return;
        }
        // data is stored as given, so it may be an object, an array or null.
        JSONObject result = buildResponse(code, code == CODE_OK ? "success" : "error", msg);
        result.put("data", data);
        callback.invoke(result);
    }

    private JSONObject buildResponse(int code, String reason, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("reason", reason);
        // A null message is sent as an empty string, so msg is always a string.
        result.put("msg", msg != null ? msg : "");
        return result;
    }

    private static SaniaRemindSoundCatalog.SoundKind parseSoundKind(String kind) {
        // Case-insensitive: "long", "LONG" and "alarm" give LONG; null, empty and anything else
        // give SHORT.
        if ("LONG".equalsIgnoreCase(kind) || "ALARM".equalsIgnoreCase(kind)) {
            return SaniaRemindSoundCatalog.SoundKind.LONG;
        }
        return SaniaRemindSoundCatalog.SoundKind.SHORT;
    }

    /**
     * Enum names must match exactly, case included; null, empty or unknown names fall back to
     * NOTIFICATION instead of failing.
     */
    private static RemindSoundChannel parseSoundChannel(String channel) {
        if (channel == null || channel.isEmpty()) {
            return RemindSoundChannel.NOTIFICATION;
        }
        try {
            return RemindSoundChannel.valueOf(channel);
        } catch (IllegalArgumentException ignored) {
            return RemindSoundChannel.NOTIFICATION;
        }
    }

    /**
     * The first entry, with a null name and the label for null, stands for no filter; the rest
     * follow ScheduleEventType declaration order, one per constant.
     */
    private static JSONArray buildEventTypeFilters() {
        JSONArray list = new JSONArray();
        JSONObject all = new JSONObject();
        all.put("name", null);
        all.put("label", SaniaScheduleEventLogFormatter.eventTypeLabel(null));
        list.add(all);
        for (ScheduleEventType type : ScheduleEventType.values()) {
            JSONObject item = new JSONObject();
            item.put("name", type.name());
            item.put("label", SaniaScheduleEventLogFormatter.eventTypeLabel(type.name()));
            list.add(item);
        }
        return list;
    }

    // ==================== 事件日志写入（业务侧兜底上报） ====================

    /**
     * JS: appendEventLog({ eventType, caller, ...extra })
     *
     * <p>事件类型为 {@link ScheduleEventType} 枚举名（FULL_SYNC_* / DELTA_SYNC_*）：
     * <ul>
     *   <li>{@code FULL_SYNC_STARTED}：extra = { "anchorVersion": "...", "resume": false }</li>
     *   <li>{@code FULL_SYNC_SUCCESS}：extra = { "elapsedMs": N, "version": "..." }</li>
     *   <li>{@code FULL_SYNC_FAILED}：extra = { "detail": "..." }</li>
     *   <li>{@code DELTA_SYNC_SUCCESS}：extra = { "fromVersion": "", "toVersion": "", "recordCount": 0, "unchanged": false, "elapsedMs": N }</li>
     *   <li>{@code DELTA_SYNC_FAILED}：extra = { "detail": "..." }</li>
     * </ul>
     */
    @UniJSMethod(uiThread = false)
    public void appendEventLog(JSONObject options, UniJSCallback callback) {
        // Context, options and eventType are checked before queueing. The other fields are read
        // from the top level of options, not from a nested object.
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        if (options == null) {
            reply(callback, CODE_ERR_PARAMS, "options required");
            return;
        }
        String eventType = options.getString("eventType");
        if (eventType == null || eventType.isEmpty()) {
            reply(callback, CODE_ERR_PARAMS, "eventType required");
            return;
        }
        // caller defaults to "unknown" when missing.
        String caller = options.getString("caller") != null ? options.getString("caller") : "unknown";
        executor.execute(() -> {
            try {
                ScheduleEventLogRepository repo = ScheduleEventLogRepository.from(ctx);
                // The switch matches exact enum names, case-sensitively. Missing fields get
                // defaults: numbers 0, booleans false, version "", fromVersion and toVersion "0",
                // detail "unknown error".
                switch (eventType) {
                    case "FULL_SYNC_STARTED":
                        repo.logFullSyncStarted(
                                caller,
                                options.getBooleanValue("resume"),
                                options.getString("anchorVersion"));
                        break;
                    case "FULL_SYNC_SUCCESS":
                        repo.logFullSyncSuccess(
                                caller,
                                options.getLongValue("elapsedMs"),
                                options.getString("version") != null ? options.getString("version") : "");
                        break;
                    case "FULL_SYNC_FAILED":
                        repo.logFullSyncFailed(
                                caller,
                                options.getString("detail") != null ? options.getString("detail") : "unknown error");
                        break;
                    case "DELTA_SYNC_SUCCESS":
                        repo.logDeltaSyncSuccess(
                                caller,
                                options.getLongValue("elapsedMs"),
                                options.getString("fromVersion") != null ? options.getString("fromVersion") : "0",
                                options.getString("toVersion") != null ? options.getString("toVersion") : "0",
                                options.getIntValue("recordCount"),
                                options.getBooleanValue("unchanged"));
                        break;
                    case "DELTA_SYNC_FAILED":
                        repo.logDeltaSyncFailed(
                                caller,
                                options.getString("detail") != null ? options.getString("detail") : "unknown error");
                        break;
                    // An unknown type is logged and answered with CODE_ERR_PARAMS from inside the
                    // task, unlike the other argument checks, which reply before queueing.
                    default:
                        Log.w(TAG, "appendEventLog: unknown eventType=" + eventType);
                        reply(callback, CODE_ERR_PARAMS, "unknown eventType");
                        return;
                }
                // msg is null here, which buildResponse sends as an empty string.
                reply(callback, CODE_OK, null);
            } catch (Exception e) {
                Log.e(TAG, "appendEventLog failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    // ==================== 周期同步（自管理 Worker） ====================

    /** JS: setupPeriodicSync({ token, apiBaseUrl, clientVersion }) */
    @UniJSMethod(uiThread = false)
    public void setupPeriodicSync(JSONObject options, UniJSCallback callback) {
        // Runs on the calling thread, not on executor. Only a null token or apiBaseUrl is
        // rejected, empty strings pass, and clientVersion defaults to "0"; the credentials are
        // saved before the worker is enqueued or replaced.
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        if (options == null) {
            reply(callback, CODE_ERR_PARAMS, "options required");
            return;
        }
        String token = options.getString("token");
        String apiBaseUrl = options.getString("apiBaseUrl");
        String clientVersion = options.getString("clientVersion");
        if (token == null || apiBaseUrl == null) {
            reply(callback, CODE_ERR_PARAMS, "token and apiBaseUrl are required");
            return;
        }
        SyncCredentialStore.save(ctx, token, apiBaseUrl, clientVersion == null ? "0" : clientVersion);
        PeriodicSyncWorker.enqueueOrReplace(ctx);
        reply(callback, CODE_OK, null);
    }

    /** JS: setCalendarSyncSettings({ enabled, isVip, planSyncMap, syncCalendarIds }) */
    @UniJSMethod(uiThread = false)
    public void setCalendarSyncSettings(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        if (options == null) {
            reply(callback, CODE_ERR_PARAMS, "options required");
            return;
        }
        // enabled and isVip read false when missing, and planSyncMap defaults to "{}".
        boolean enabled = options.getBooleanValue("enabled");
        boolean isVip = options.getBooleanValue("isVip");
        String planSyncMap = options.getString("planSyncMap");
        if (planSyncMap == null) {
            planSyncMap = "{}";
        }
        String syncCalendarIds = null;
        // syncCalendarIds is stored as a JSON string: an array is serialized, a string is kept as
        // is, and absence or any other type stores null.
        if (options.containsKey("syncCalendarIds")) {
            Object raw = options.get("syncCalendarIds");
            if (raw instanceof JSONArray) {
                syncCalendarIds = ((JSONArray) raw).toJSONString();
            } else if (raw instanceof String) {
                syncCalendarIds = (String) raw;
            }
        }
        CalendarSyncSettings.save(ctx, enabled, isVip, planSyncMap, syncCalendarIds);
        reply(callback, CODE_OK, null);
    }

    /** JS: syncToSystemCalendar({}) */
    @UniJSMethod(uiThread = false)
    public void syncToSystemCalendar(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                // Runs on executor after queued writes. The reply carries the plan sync map as
                // stored after the run plus the run's counts, with a null skipReason sent as "".
                SystemCalendarSyncEngine.SyncResult result =
                        SystemCalendarSyncEngine.syncIfEnabledWithResult(ctx);
                JSONObject data = new JSONObject();
                data.put("planSyncMap", CalendarSyncSettings.getPlanSyncMapJson(ctx));
                data.put("ran", result.ran);
                data.put("skipReason", result.skipReason != null ? result.skipReason : "");
                data.put("created", result.created);
                data.put("updated", result.updated);
                data.put("removed", result.removed);
                data.put("eligible", result.eligibleCount);
                data.put("mapSize", result.mapSize);
                Log.i(TAG, "syncToSystemCalendar ran=" + result.ran
                        + " skip=" + result.skipReason
                        + " created=" + result.created
                        + " eligible=" + result.eligibleCount);
                replyWithData(callback, CODE_OK, "ok", data);
            } catch (Exception e) {
                Log.e(TAG, "syncToSystemCalendar failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /**
     * JS: openSystemCalendar({ eventId?: number|string, beginTime?: number })
     * eventId 可取自 syncToSystemCalendar 返回的 planSyncMap。
     */
    @UniJSMethod(uiThread = true)
    public void openSystemCalendar(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        // Runs on the UI thread because it may start an Activity. beginTime and eventId stay 0
        // when options is null or the keys are absent.
        long beginTime = 0L;
        long eventId = 0L;
        if (options != null) {
            beginTime = options.getLongValue("beginTime");
            long rawEventId = options.getLongValue("eventId");
            // When getLongValue yields zero or less although eventId is present, its string form
            // is parsed instead; a value that does not parse leaves eventId at 0.
            if (rawEventId <= 0 && options.containsKey("eventId")) {
                try {
                    eventId = Long.parseLong(String.valueOf(options.get("eventId")));
                } catch (NumberFormatException ignored) {
                }
            } else {
                eventId = rawEventId;
            }
        }
        // A false return from SystemCalendarLauncher.open is reported as CODE_ERR_FAILED with a
        // fixed message.
        if (SystemCalendarLauncher.open(ctx, eventId, beginTime)) {
            reply(callback, CODE_OK, null);
        } else {
            reply(callback, CODE_ERR_FAILED, "无法打开系统日历");
        }
    }

    /**
     * JS: cancelPeriodicSync({})
     *
     * <p>1) 取消 Worker；
     * 2) 清空 token / apiBaseUrl；
     * 3) 清空日历同步设置；
     * 4) 清空除事件日志外的全部用户数据；
     * 5) 取消全部闹钟。
     */
    @UniJSMethod(uiThread = false)
    public void cancelPeriodicSync(JSONObject options, UniJSCallback callback) {
        Context ctx = getContext();
        if (ctx == null) {
            reply(callback, CODE_ERR_NOT_INIT, "context unavailable");
            return;
        }
        executor.execute(() -> {
            try {
                // The steps run in sequence on executor, so writes queued earlier finish first. If
                // any step throws, later steps are skipped and the reply is CODE_ERR_FAILED, which
                // can leave credentials cleared while user data and alarms remain.
                PeriodicSyncWorker.cancel(ctx);
                SyncCredentialStore.clear(ctx);
                CalendarSyncSettings.clear(ctx);
                // 除事件日志外全部清空
                AppDatabase db = AppDatabase.get(ctx);
                db.clearUserDataExceptEventLogSync();
                AlarmScheduler.cancelAll(ctx);
                reply(callback, CODE_OK, null);
            } catch (Exception e) {
                Log.e(TAG, "cancelPeriodicSync failed", e);
                reply(callback, CODE_ERR_FAILED, e.getMessage());
            }
        });
    }

    /** 写入导出文件并返回该文件 */
    private static File writeEventLogFile(Context ctx, String content) throws IOException {
        // Prefers the app-specific external files directory and falls back to internal storage
        // when that is unavailable.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        // Failure to create a missing directory becomes an IOException, which exportEventLogs
        // reports as CODE_ERR_FAILED.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create directory: " + dir.getAbsolutePath());
        }
        // Names have one-second resolution, so two exports in the same second target the same file
        // and the later one replaces the earlier, since FileOutputStream truncates.
        String fileName = "schedule_event_log_"
                + LocalDateTime.now().format(EVENT_LOG_FILE_FMT)
                + ".log";
        File out = new File(dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // Written as UTF-8 bytes in one call; try-with-resources closes the stream even when
            // write throws.
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

}
