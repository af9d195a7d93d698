/*
 * Converts between fastjson objects exchanged with the JS side and the schedule, reminder, tag,
 * event-log and priority-profile entities. Times travel as epoch milliseconds and become
 * LocalDateTime in the device's default zone and back, so both directions depend on that zone
 * staying the same. Schedule, reminder and tag ids beyond the JS safe-integer range are written as
 * strings, and the readers accept either form, so such ids survive a JS round trip. The
 * fill*Defaults methods supply generated ids, a version, a zone, a play style and timestamps
 * wherever a parsed entity left them unset.
 */
package cn.rentavia.sania.hemera;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindAnchor;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RepeatRule;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.TagEntity;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfile;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.ScheduleCompletionUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;

/**
 * Hemera 与 remind-core 实体的 JSON 映射（LocalDateTime 使用毫秒时间戳）。
 */
final class HemeraJsonMapper {

    /** JavaScript Number 可安全整数上限（2^53 - 1），超出即无法完整 JSON 往返 */
    private static final long JS_MAX_SAFE_INTEGER = 9007199254740991L;

    private HemeraJsonMapper() {
    }

    /**
     * 解析 Long ID/时间字段：兼容数字与字符串（完整精度）。
     */
    static Long parseLongField(JSONObject obj, String key) {
        // Numbers come back directly. Only when getLong yields null is the raw text parsed, and a
        // blank string counts as absent.
        Long numeric = obj.getLong(key);
        if (numeric != null) {
            return numeric;
        }
        String text = obj.getString(key);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // Surrounding whitespace is allowed, so " 42 " gives 42. Non-numeric text throws
        // NumberFormatException to the caller.
        return Long.parseLong(text.trim());
    }

    /**
     * 将 Long 写入 JSON：超出 JS safe integer 时用字符串。
     */
    static void putLongAsJsSafe(JSONObject obj, String key, Long value) {
        if (value == null) {
            obj.put(key, null);
            return;
        }
        // The safe range is symmetric, so both bounds are checked. 9007199254740992 becomes the
        // string "9007199254740992", while 9007199254740991 stays a number.
        if (value > JS_MAX_SAFE_INTEGER || value < -JS_MAX_SAFE_INTEGER) {
            obj.put(key, String.valueOf(value));
        } else {
            obj.put(key, value);
        }
    }

    /**
     * Missing id, parentId and version keep the entity's defaults. Times are read as numbers only
     * through epochToLocalDateTime, so a missing time becomes null.
     */
    static ScheduleEntity parseSchedule(JSONObject obj) {
        ScheduleEntity entity = new ScheduleEntity();
        Long id = parseLongField(obj, "id");
        if (id != null) {
            entity.id = id;
        }
        Long parentId = parseLongField(obj, "parentId");
        if (parentId != null) {
            entity.parentId = parentId;
        }
        entity.title = obj.getString("title") != null ? obj.getString("title") : "";
        entity.remark = obj.getString("remark");
        entity.location = obj.getString("location");
        entity.startTime = epochToLocalDateTime(obj.getLong("startTime"));
        entity.endTime = epochToLocalDateTime(obj.getLong("endTime"));
        String repeatRule = obj.getString("repeatRule");
        if (repeatRule != null && !repeatRule.isEmpty()) {
            // RepeatRule.valueOf throws IllegalArgumentException for an unknown name, which
            // rejects the whole schedule. An empty or absent value leaves repeatRule unset.
            entity.repeatRule = RepeatRule.valueOf(repeatRule);
        }
        entity.repeatEndTime = epochToLocalDateTime(obj.getLong("repeatEndTime"));
        Boolean lunar = obj.getBoolean("lunar");
        // Absent flags default differently: lunar to false, fixedZone below to true.
        entity.lunar = lunar != null && lunar;
        entity.priority = obj.getInteger("priority");
        Boolean fixedZone = obj.getBoolean("fixedZone");
        entity.fixedZone = fixedZone == null || fixedZone;
        String zoneId = obj.getString("zoneId");
        if (zoneId != null && !zoneId.isEmpty()) {
            // ZoneId.of throws for an unknown zone id. When the value is absent, zoneId stays
            // unset for fillScheduleDefaults to fill with the system zone.
            entity.zoneId = ZoneId.of(zoneId);
        }
        Boolean completed = obj.getBoolean("completed");
        entity.completed = completed != null && completed;
        entity.completedTime = epochToLocalDateTime(obj.getLong("completedTime"));
        Long version = parseLongField(obj, "version");
        if (version != null) {
            entity.version = version;
        }
        entity.exdates = obj.getString("exdates");
        entity.overrideOriginalTime = epochToLocalDateTime(obj.getLong("overrideOriginalTime"));
        entity.generateBy = obj.getInteger("generateBy");
        entity.createdTime = epochToLocalDateTime(obj.getLong("createdTime"));
        entity.updatedTime = epochToLocalDateTime(obj.getLong("updatedTime"));
        return entity;
    }

    /**
     * The reminder is bound to the scheduleId argument, and any scheduleId in the JSON is ignored.
     * A missing id is replaced right away with a new SnowflakeIdGenerator id.
     */
    static RemindEntity parseReminder(JSONObject obj, long scheduleId) {
        RemindEntity entity = new RemindEntity();
        Long id = parseLongField(obj, "id");
        entity.id = id != null ? id : SnowflakeIdGenerator.nextId();
        entity.scheduleId = scheduleId;
        String anchor = obj.getString("anchor");
        if (anchor != null && !anchor.isEmpty()) {
            // Unlike playStyle below, an unknown anchor name throws instead of being dropped.
            entity.anchor = RemindAnchor.valueOf(anchor);
        }
        Integer advanceSeconds = obj.getInteger("advanceSeconds");
        entity.advanceSeconds = advanceSeconds != null ? advanceSeconds : 0;
        String playStyle = obj.getString("playStyle");
        if (playStyle != null && !playStyle.isEmpty()) {
            try {
                // An unrecognised play style is dropped to null. fillReminderDefaults turns that
                // null into ONCE if it is called.
                entity.playStyle = CustomLongPlayStyle.valueOf(playStyle);
            } catch (IllegalArgumentException ignored) {
                entity.playStyle = null;
            }
        }
        entity.createdTime = epochToLocalDateTime(obj.getLong("createdTime"));
        entity.updatedTime = epochToLocalDateTime(obj.getLong("updatedTime"));
        return entity;
    }

    /**
     * PriorityRemindProfile.fromJson takes an org.json object, so the fastjson text is re-parsed.
     * Any failure, including one inside fromJson, becomes an IllegalArgumentException carrying
     * only the cause's message.
     */
    static PriorityRemindProfile parsePriorityProfile(JSONObject obj) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(obj.toJSONString());
            return PriorityRemindProfile.fromJson(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid priority profile: " + e.getMessage());
        }
    }

    /**
     * The tag id comes from tagId as a number, then tagId as trimmed text, then id. The name comes
     * from tagName, then name. For example, {"id": 7, "name": "Work"} yields tagId 7 and tagName
     * "Work". userId is read only as a number.
     */
    static TagEntity parseTag(JSONObject obj) {
        TagEntity entity = new TagEntity();
        Long tagId = obj.getLong("tagId");
        if (tagId == null) {
            String text = obj.getString("tagId");
            if (text != null && !text.trim().isEmpty()) {
                tagId = Long.parseLong(text.trim());
            }
        }
        if (tagId == null) {
            tagId = obj.getLong("id");
        }
        if (tagId != null) {
            entity.tagId = tagId;
        }
        Long userId = obj.getLong("userId");
        if (userId != null) {
            entity.userId = userId;
        }
        String tagName = obj.getString("tagName");
        if (tagName == null) {
            tagName = obj.getString("name");
        }
        entity.tagName = tagName != null ? tagName : "";
        entity.resource = obj.getString("resource");
        entity.color = obj.getString("color");
        Boolean deleted = obj.getBoolean("deleted");
        entity.deleted = deleted != null && deleted;
        entity.createTime = epochToLocalDateTime(obj.getLong("createTime"));
        entity.updateTime = epochToLocalDateTime(obj.getLong("updateTime"));
        return entity;
    }

    /**
     * Only tagId is written with the safe-integer rule. userId and the times are written as plain
     * numbers.
     */
    static JSONObject toTagJson(TagEntity entity) {
        JSONObject obj = new JSONObject();
        putLongAsJsSafe(obj, "tagId", entity.tagId);
        obj.put("userId", entity.userId);
        obj.put("tagName", entity.tagName);
        obj.put("resource", entity.resource);
        obj.put("color", entity.color);
        obj.put("deleted", entity.deleted);
        obj.put("createTime", localDateTimeToEpoch(entity.createTime));
        obj.put("updateTime", localDateTimeToEpoch(entity.updateTime));
        return obj;
    }

    static JSONArray toTagJsonArray(List<TagEntity> tags) {
        JSONArray array = new JSONArray();
        for (TagEntity tag : tags) {
            array.add(toTagJson(tag));
        }
        return array;
    }

    /**
     * Items may be mixed: numbers, numeric strings and tag objects, so [3, "9007199254740993",
     * {"tagId": 5}] yields [3, 9007199254740993, 5]. Blank strings, objects without tagId and
     * other types are skipped. A fractional number is truncated by longValue, and non-numeric text
     * throws NumberFormatException.
     */
    static List<Long> parseTagIds(JSONArray array) {
        List<Long> ids = new ArrayList<>();
        if (array == null) {
            return ids;
        }
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            if (item instanceof Number) {
                ids.add(((Number) item).longValue());
            } else if (item instanceof String) {
                String text = ((String) item).trim();
                if (!text.isEmpty()) {
                    ids.add(Long.parseLong(text));
                }
            } else if (item instanceof JSONObject) {
                Long id = ((JSONObject) item).getLong("tagId");
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * reminders and tags are iterated directly, so both must be non-null lists. Each reminder is
     * serialised with toReminderJson and each tag with toTagJson.
     */
    static JSONObject toScheduleJson(ScheduleEntity entity, LocalDateTime occurrenceStart,
            List<RemindEntity> reminders, List<TagEntity> tags) {
        JSONObject obj = new JSONObject();
        putLongAsJsSafe(obj, "id", entity.id);
        putLongAsJsSafe(obj, "parentId", entity.parentId);
        obj.put("title", entity.title);
        obj.put("remark", entity.remark);
        obj.put("location", entity.location);
        obj.put("startTime", localDateTimeToEpoch(entity.startTime));
        obj.put("endTime", localDateTimeToEpoch(entity.endTime));
        obj.put("repeatRule", entity.repeatRule != null ? entity.repeatRule.name() : null);
        obj.put("repeatEndTime", localDateTimeToEpoch(entity.repeatEndTime));
        obj.put("lunar", entity.lunar);
        obj.put("priority", entity.priority);
        obj.put("fixedZone", entity.fixedZone);
        obj.put("zoneId", entity.zoneId != null ? entity.zoneId.getId() : null);
        // Per-occurrence completion from ScheduleCompletionUtil applies only when occurrenceStart
        // and repeatRule are both set. A one-off schedule reports its stored completed flag even
        // if an occurrence time is passed.
        boolean completed = occurrenceStart != null && entity.repeatRule != null
                ? ScheduleCompletionUtil.isOccurrenceCompleted(entity, occurrenceStart)
                : entity.completed;
        obj.put("completed", completed);
        obj.put("completedTime", localDateTimeToEpoch(entity.completedTime));
        putLongAsJsSafe(obj, "version", entity.version);
        obj.put("createdTime", localDateTimeToEpoch(entity.createdTime));
        obj.put("updatedTime", localDateTimeToEpoch(entity.updatedTime));
        obj.put("overrideOriginalTime", localDateTimeToEpoch(entity.overrideOriginalTime));
        // Without an occurrence, the occurrenceStartTime key is left out entirely rather than
        // written as null.
        if (occurrenceStart != null) {
            obj.put("occurrenceStartTime", localDateTimeToEpoch(occurrenceStart));
        }
        JSONArray remindArr = new JSONArray();
        for (RemindEntity remind : reminders) {
            remindArr.add(toReminderJson(remind));
        }
        obj.put("reminders", remindArr);
        obj.put("tags", toTagJsonArray(tags));
        // tagIds repeats the ids in tags under the same safe-integer rule as putLongAsJsSafe,
        // applied inline because the target is an array element. A null tagId is added as null.
        JSONArray tagIds = new JSONArray();
        for (TagEntity tag : tags) {
            if (tag.tagId != null
                    && (tag.tagId > JS_MAX_SAFE_INTEGER || tag.tagId < -JS_MAX_SAFE_INTEGER)) {
                tagIds.add(String.valueOf(tag.tagId));
            } else {
                tagIds.add(tag.tagId);
            }
        }
        obj.put("tagIds", tagIds);
        return obj;
    }

    static JSONObject toReminderJson(RemindEntity entity) {
        JSONObject obj = new JSONObject();
        putLongAsJsSafe(obj, "id", entity.id);
        putLongAsJsSafe(obj, "scheduleId", entity.scheduleId);
        // anchor must be set, because calling name() on a null anchor throws a
        // NullPointerException. playStyle is taken from effectivePlayStyle() rather than the raw
        // field.
        obj.put("anchor", entity.anchor.name());
        obj.put("advanceSeconds", entity.advanceSeconds);
        obj.put("playStyle", entity.effectivePlayStyle().name());
        // nextRemindTime is written as is, without the localDateTimeToEpoch conversion used for
        // the LocalDateTime fields.
        obj.put("nextRemindTime", entity.nextRemindTime);
        obj.put("createdTime", localDateTimeToEpoch(entity.createdTime));
        obj.put("updatedTime", localDateTimeToEpoch(entity.updatedTime));
        return obj;
    }

    /**
     * Event-log ids and epoch values are written as plain numbers, without the safe-integer rule.
     * eventTypeLabel and displayLine are derived through SaniaScheduleEventLogFormatter.
     */
    static JSONObject toEventLogJson(ScheduleEventLogEntity entity) {
        JSONObject obj = new JSONObject();
        obj.put("id", entity.id);
        obj.put("eventTimeEpochMilli", entity.eventTimeEpochMilli);
        obj.put("eventType", entity.eventType);
        obj.put("eventTypeLabel", SaniaScheduleEventLogFormatter.eventTypeLabel(entity.eventType));
        obj.put("remindId", entity.remindId);
        obj.put("scheduleId", entity.scheduleId);
        obj.put("plannedEpochMilli", entity.plannedEpochMilli);
        obj.put("ringtoneMode", entity.ringtoneMode);
        obj.put("dispatchAction", entity.dispatchAction);
        obj.put("detail", entity.detail);
        obj.put("displayLine", SaniaScheduleEventLogFormatter.formatLine(entity));
        return obj;
    }

    /**
     * Converts the org.json text back into fastjson. If that fails, it returns a minimal object
     * holding only priority and style instead of throwing, unlike parsePriorityProfile.
     */
    static JSONObject toPriorityProfileJson(PriorityRemindProfile profile) {
        try {
            return JSONObject.parseObject(profile.toJson().toString());
        } catch (Exception e) {
            JSONObject obj = new JSONObject();
            obj.put("priority", profile.priority);
            obj.put("style", profile.style.name());
            return obj;
        }
    }

    static LocalDateTime epochToLocalDateTime(Long epochMilli) {
        if (epochMilli == null) {
            return null;
        }
        // The instant is read in the device's current default zone, so the same epoch gives a
        // different wall time after a zone change.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZoneId.systemDefault());
    }

    static Long localDateTimeToEpoch(LocalDateTime value) {
        if (value == null) {
            return null;
        }
        // The offset is looked up for the local time itself. In a DST gap or overlap, ZoneRules
        // returns the offset before the transition, so this is not always the exact inverse of
        // epochToLocalDateTime.
        ZoneRules rules = ZoneId.systemDefault().getRules();
        ZoneOffset offset = rules.getOffset(value);
        return value.toInstant(offset).toEpochMilli();
    }

    /**
     * Only unset fields are filled, and createdTime and updatedTime share one now value. A new
     * schedule's version starts equal to its id, so id 123 gives version 123.
     */
    static void fillScheduleDefaults(ScheduleEntity entity) {
        LocalDateTime now = LocalDateTime.now();
        if (entity.id == null) {
            entity.id = SnowflakeIdGenerator.nextId();
        }
        if (entity.version == null) {
            entity.version = entity.id;
        }
        if (entity.zoneId == null) {
            entity.zoneId = ZoneId.systemDefault();
        }
        if (entity.createdTime == null) {
            entity.createdTime = now;
        }
        if (entity.updatedTime == null) {
            entity.updatedTime = now;
        }
    }

    /**
     * Ids and scheduleId are not touched here because parseReminder always sets them. A null
     * playStyle becomes ONCE.
     */
    static void fillReminderDefaults(RemindEntity entity) {
        LocalDateTime now = LocalDateTime.now();
        if (entity.createdTime == null) {
            entity.createdTime = now;
        }
        if (entity.playStyle == null) {
            entity.playStyle = CustomLongPlayStyle.ONCE;
        }
        if (entity.updatedTime == null) {
            entity.updatedTime = now;
        }
    }
}
