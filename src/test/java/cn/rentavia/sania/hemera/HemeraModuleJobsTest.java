/*
 * Robolectric tests that drive HemeraModule through the UniHost rule, passing one JSON options
 * string per call and checking the JSON reply. Code 0 means success and code 1 carries a msg;
 * pickCustomSound without a file returns 3. Times are built from local midnight tomorrow, so fixed
 * offsets land inside the seven-day window that list queries, whatever the current time of day. A
 * few tests instead use the current time, because reminder due times and alarms depend on now.
 */
package cn.rentavia.sania.hemera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;

import cn.rentavia.sania.host.UniHost;
import cn.zenvirex.dailyschedule.schedulelib.launch.HemeraLaunchArgStore;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSounds;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * HemeraModule's JS methods, called through the uni-app host as the app's JS calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class HemeraModuleJobsTest {

    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    @Rule
    public final UniHost host = new UniHost();

    /**
     * Returns the reply unchecked, for the cases where an error is expected.
     */
    private JSONObject call(String method, String options) {
        return host.call("HemeraModule", method, options);
    }

    /**
     * Using the whole reply as the assertion message shows the module's msg when a call
     * unexpectedly fails.
     */
    private JSONObject ok(String method, String options) {
        JSONObject reply = call(method, options);
        assertEquals(reply.toJSONString(), 0, reply.getIntValue("code"));
        return reply;
    }

    /**
     * Checks both the error code and the exact message text.
     */
    private static void assertError(JSONObject reply, String msg) {
        assertEquals(reply.toJSONString(), 1, reply.getIntValue("code"));
        assertEquals(msg, reply.getString("msg"));
    }

    /** Midnight at the start of tomorrow, local time. */
    private static long tomorrow() {
        // Midnight in the default zone, so adding 9 * HOUR gives 9:00 local time tomorrow on
        // ordinary days.
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private long create(String fields) {
        // Returns the new schedule's id from data.scheduleId so later calls can refer to it.
        return ok("createSchedule", "{" + fields + "}").getJSONObject("data").getLongValue("scheduleId");
    }

    private JSONObject list(String filters) {
        long from = tomorrow();
        // The end is from plus seven days minus 1 ms, so the window covers exactly seven local
        // days. Extra filters are appended as more JSON members, for example "priority":3.
        return ok("listSchedulesByDateRange", "{\"startTime\":" + from + ",\"endTime\":" + (from + 7 * DAY - 1)
                + (filters.isEmpty() ? "" : "," + filters) + "}").getJSONObject("data");
    }

    @Test
    public void pluginStartInstallsTheSoundRuntime() {
        // Only plugin start-up has run at this point, yet RemindSounds already has a config whose
        // short sound is the system default notification URI.
        assertTrue(RemindSounds.require() instanceof SaniaRemindSoundConfig);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                RemindSounds.require().shortNotificationSound());
    }

    @Test
    public void initAsksForNotificationsThenSetsUpChannelsAndProfiles() {
        // After init, the first permission the activity requested must be POST_NOTIFICATIONS.
        ok("init", "{}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertFalse(nm.getNotificationChannels().isEmpty());
        // init also sets up three priority profiles.
        assertEquals(3, ok("getPriorityProfiles", "{}").getJSONArray("data").size());
    }

    @Test
    public void consumeLaunchArgReturnsTheArgumentOnce() {
        HemeraLaunchArgStore.savePending(host.app, "schedule_id:42");
        assertEquals("schedule_id:42", ok("consumeLaunchArg", "{}").getJSONObject("data").getString("raw"));
        // The first consume returns the saved argument; the second returns nothing because the
        // first one cleared it.
        assertEquals("", ok("consumeLaunchArg", "{}").getJSONObject("data").getString("raw"));
    }

    @Test
    public void generatePlanIdGivesDistinctIds() {
        long a = ok("generatePlanId", "{}").getJSONObject("data").getLongValue("planId");
        long b = ok("generatePlanId", "{}").getJSONObject("data").getLongValue("planId");
        // Ids must be positive, and two calls in a row must give different values.
        assertTrue(a > 0);
        assertNotEquals(a, b);
    }

    @Test
    public void updateScheduleAndItsErrors() {
        long start = tomorrow() + 9 * HOUR;
        long id = create("\"title\":\"周会\",\"startTime\":" + start);
        // This update sends title, startTime and location; getSchedule must then show the new
        // title and the added location.
        ok("updateSchedule", "{\"id\":" + id + ",\"title\":\"周会改\",\"startTime\":" + start + ",\"location\":\"A101\"}");
        JSONObject got = ok("getSchedule", "{\"id\":" + id + "}").getJSONObject("data");
        assertEquals("周会改", got.getString("title"));
        assertEquals("A101", got.getString("location"));

        // an update that leaves fields out keeps them, completion included
        long weekly = create("\"title\":\"例会\",\"startTime\":" + start + ",\"repeatRule\":\"WEEKLY\",\"repeatEndTime\":"
                + (start + 30 * DAY) + ",\"lunar\":true,\"fixedZone\":false");
        // Completing the first occurrence sets completedTime to start, which the partial update
        // below must keep.
        ok("setCompleted", "{\"scheduleId\":" + weekly + ",\"completed\":true,\"occurrenceTime\":" + start + "}");
        ok("updateSchedule", "{\"id\":" + weekly + ",\"title\":\"例会改\"}");
        JSONObject kept = ok("getSchedule", "{\"id\":" + weekly + "}").getJSONObject("data");
        assertEquals(start + 30 * DAY, kept.getLongValue("repeatEndTime"));
        assertTrue(kept.getBooleanValue("lunar") && !kept.getBooleanValue("fixedZone") && kept.getBooleanValue("completed"));
        assertEquals(start, kept.getLongValue("completedTime"));

        assertError(call("createSchedule", "{\"startTime\":" + start + "}"), "title required");
        assertError(call("createSchedule", "{\"title\":\"x\"}"), "startTime required");
        // Id 1 is not expected to exist here, so the update reports not found rather than changing
        // anything.
        assertError(call("updateSchedule", "{\"id\":1,\"title\":\"x\"}"), "schedule not found");
        assertError(call("getSchedule", "{}"), "id required");
    }

    @Test
    public void listSchedulesExpandsRepeatsFiltersAndPages() {
        long tagId = ok("saveTag", "{\"tagName\":\"运动\"}").getJSONObject("data").getLongValue("tagId");
        long start = tomorrow() + 7 * HOUR;
        // Within the window, the daily 7:00 schedule has 7 occurrences, the weekly 8:00 one has 1,
        // and the one-off two days later has 1.
        create("\"title\":\"晨跑\",\"startTime\":" + start + ",\"repeatRule\":\"DAILY\",\"priority\":1,\"tagIds\":[" + tagId + "]");
        create("\"title\":\"周报\",\"startTime\":" + (start + HOUR) + ",\"repeatRule\":\"WEEKLY\",\"priority\":3");
        long once = create("\"title\":\"体检\",\"startTime\":" + (start + 2 * DAY) + ",\"priority\":0");
        ok("setCompleted", "{\"scheduleId\":" + once + ",\"completed\":true}");

        // 7 + 1 + 1 = 9 occurrences when no filter is given.
        assertEquals(9, list("").getIntValue("total"));
        // Only the weekly schedule has priority 3, and it has one occurrence.
        assertEquals(1, list("\"priority\":3").getIntValue("total"));
        // The tag matches only the daily schedule, giving its 7 occurrences.
        assertEquals(7, list("\"tagIds\":[" + tagId + "]").getIntValue("total"));
        // Only the one-off was marked complete.
        assertEquals(1, list("\"completed\":true").getIntValue("total"));
        // Pages of 4 split the 9 records into 4, 4 and 1, so page 3 holds one record while the
        // total stays 9.
        JSONObject page = list("\"pageNum\":3,\"pageSize\":4");
        assertEquals(9, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("records").size());
        // Without expansion each schedule counts once; ordering by start time puts the daily 7:00
        // schedule first.
        JSONObject masters = list("\"expandRepeat\":false");
        assertEquals(3, masters.getIntValue("total"));
        assertEquals("晨跑", masters.getJSONArray("records").getJSONObject(0).getString("title"));

        // Passing only a start time fails; both bounds are needed.
        assertError(call("listSchedulesByDateRange", "{\"startTime\":" + start + "}"), "startTime and endTime required");
    }

    @Test
    public void tagsAreSeededSavedListedUpsertedAndSoftDeleted() throws Exception {
        // The first seeding for user 7 creates six default tags.
        JSONObject seeded = ok("initDefaultTags", "{\"userId\":7}").getJSONObject("data");
        assertTrue(seeded.getBooleanValue("created"));
        assertEquals(6, seeded.getJSONArray("tags").size());
        // A second seeding for the same user creates nothing.
        assertFalse(ok("initDefaultTags", "{\"userId\":7}").getJSONObject("data").getBooleanValue("created"));

        // tag ids come from the clock, and the six defaults took the last few milliseconds
        Thread.sleep(10);
        long tagId = ok("saveTag", "{\"tagName\":\"阅读\",\"userId\":7}").getJSONObject("data").getLongValue("tagId");
        ok("upsertTags", "{\"tags\":[{\"tagId\":900001,\"tagName\":\"旅行\",\"userId\":7},{\"tagId\":900002,\"tagName\":\"家务\",\"userId\":8}]}");
        // User 7 now has 6 defaults, the saved tag and one upserted tag, making 8; the tag
        // upserted for user 8 is excluded.
        assertEquals(8, ok("listTags", "{\"userId\":7}").getJSONArray("data").size());
        // Without a userId, listing returns all 9 tags from both users.
        assertEquals(9, ok("listTags", "{}").getJSONArray("data").size());

        ok("deleteTag", "{\"tagId\":" + tagId + "}");
        // After deleting the saved tag, user 7 is back to 7 tags.
        assertEquals(7, ok("listTags", "{\"userId\":7}").getJSONArray("data").size());
        // an id beyond JS's safe integers reaches JS as text, in tags as in tagIds
        ok("upsertTags", "{\"tags\":[{\"tagId\":\"9007199254740993\",\"tagName\":\"大号\",\"userId\":9}]}");
        assertEquals("9007199254740993", ok("listTags", "{\"userId\":9}").getJSONArray("data").getJSONObject(0).get("tagId"));
        // The call has a colour but no name, so it is rejected.
        assertError(call("saveTag", "{\"color\":\"#fff\"}"), "tagName required");
        assertError(call("deleteTag", "{}"), "tagId required");
    }

    @Test
    public void setRemindersReplacesTheSchedulesReminders() {
        long id = create("\"title\":\"复诊\",\"startTime\":" + (tomorrow() + 10 * HOUR)
                + ",\"reminders\":[{\"anchor\":\"START\",\"advanceSeconds\":60}]");
        // This replaces the single 60-second reminder with two new ones.
        ok("setReminders", "{\"scheduleId\":" + id + ",\"reminders\":[{\"anchor\":\"START\",\"advanceSeconds\":3600},"
                + "{\"anchor\":\"START\",\"advanceSeconds\":600,\"playStyle\":\"LOOP\"}]}");
        JSONArray reminders = ok("getSchedule", "{\"id\":" + id + "}").getJSONObject("data").getJSONArray("reminders");
        assertEquals(2, reminders.size());
        // The old reminder is gone; the first remaining one is 3600 seconds ahead, and the second
        // keeps its LOOP play style.
        assertEquals(3600, reminders.getJSONObject(0).getIntValue("advanceSeconds"));
        assertEquals("LOOP", reminders.getJSONObject(1).getString("playStyle"));
        assertError(call("setReminders", "{\"scheduleId\":1,\"reminders\":[]}"), "schedule not found");

        // an END reminder on a daily schedule's instance that has begun is due at its end
        long now = System.currentTimeMillis();
        // Today's occurrence began an hour ago and ends an hour from now.
        long daily = create("\"title\":\"值班\",\"startTime\":" + (now - HOUR) + ",\"endTime\":" + (now + HOUR) + ",\"repeatRule\":\"DAILY\"");
        ok("setReminders", "{\"scheduleId\":" + daily + ",\"reminders\":[{\"anchor\":\"END\",\"advanceSeconds\":0}]}");
        // With zero advance, the reminder is due at now + HOUR, the end of the current occurrence,
        // not at tomorrow's.
        assertEquals(now + HOUR, ok("getSchedule", "{\"id\":" + daily + "}").getJSONObject("data").getJSONArray("reminders")
                .getJSONObject(0).getLongValue("nextRemindTime"));
    }

    @Test
    public void priorityProfilesHaveDefaultsAndTakeChanges() {
        JSONArray profiles = ok("getPriorityProfiles", "{}").getJSONArray("data");
        // The profile at index 1 starts with the PHONE_CALL style before any change.
        assertEquals("PHONE_CALL", profiles.getJSONObject(1).getString("notificationStyle"));
        ok("setPriorityProfile", "{\"priority\":3,\"style\":\"RING\",\"notificationStyle\":\"CONTENT_CARD\"}");
        // The priority 3 profile sits at index 2 and now shows the RING style that was just set.
        JSONObject p3 = ok("getPriorityProfiles", "{}").getJSONArray("data").getJSONObject(2);
        assertEquals(3, p3.getIntValue("priority"));
        assertEquals("RING", p3.getString("style"));
        assertError(call("setPriorityProfile", "{\"style\":\"RING\"}"), "priority required");
    }

    @Test
    public void setCompletedMarksAOneOffAndOneOccurrence() {
        long start = tomorrow() + 8 * HOUR;
        long once = create("\"title\":\"交房租\",\"startTime\":" + start);
        // A one-off needs no occurrenceTime to be marked complete.
        ok("setCompleted", "{\"scheduleId\":" + once + ",\"completed\":true}");
        assertTrue(ok("getSchedule", "{\"id\":" + once + "}").getJSONObject("data").getBooleanValue("completed"));

        long daily = create("\"title\":\"吃药\",\"startTime\":" + start + ",\"repeatRule\":\"DAILY\"");
        // Completing tomorrow + 1 day marks the daily schedule done through its second occurrence.
        ok("setCompleted", "{\"scheduleId\":" + daily + ",\"completed\":true,\"occurrenceTime\":" + (start + DAY) + "}");
        // a repeating schedule counts every occurrence up to the completed one as done
        JSONArray done = list("\"completed\":true").getJSONArray("records");
        // The one-off at 8:00 tomorrow plus the daily's first two occurrences make 3 records, with
        // start + DAY last.
        assertEquals(3, done.size());
        assertEquals(start + DAY, done.getJSONObject(2).getLongValue("occurrenceStartTime"));
        // The first incomplete occurrence is the daily's third, on the day after.
        assertEquals(start + 2 * DAY, list("\"completed\":false").getJSONArray("records").getJSONObject(0)
                .getLongValue("occurrenceStartTime"));

        // undoing one day of a daily schedule begun long ago rolls completion back to the day before
        ZonedDateTime at = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault());
        // minusDays on a ZonedDateTime keeps 8:00 local time across daylight-saving changes, where
        // subtracting 600 * DAY would not.
        long old = create("\"title\":\"散步\",\"startTime\":" + at.minusDays(600).toInstant().toEpochMilli() + ",\"repeatRule\":\"DAILY\"");
        ok("setCompleted", "{\"scheduleId\":" + old + ",\"completed\":true,\"occurrenceTime\":" + start + "}");
        ok("setCompleted", "{\"scheduleId\":" + old + ",\"completed\":false,\"occurrenceTime\":" + start + "}");
        // After the undo, completedTime is the previous day's local 8:00 occurrence.
        assertEquals(at.minusDays(1).toInstant().toEpochMilli(),
                ok("getSchedule", "{\"id\":" + old + "}").getJSONObject("data").getLongValue("completedTime"));
    }

    @Test
    public void rescheduleArmsAlarmsAndLogsTheWindow() {
        // Two hours ahead with a 600-second advance puts the reminder inside the window and still
        // in the future.
        long start = System.currentTimeMillis() + 2 * HOUR;
        create("\"title\":\"开会\",\"startTime\":" + start + ",\"skipReschedule\":true,"
                + "\"reminders\":[{\"anchor\":\"START\",\"advanceSeconds\":600}]");
        // Thirty days out is beyond the 7-day window, so no alarm is armed for this one.
        create("\"title\":\"远期\",\"startTime\":" + (start + 30 * DAY) + ",\"skipReschedule\":true,"
                + "\"reminders\":[{\"anchor\":\"START\",\"advanceSeconds\":0}]");
        // Both creations passed skipReschedule, so this explicit call is what arms the alarms.
        ok("reschedule", "{}");

        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // the reminder inside the 7-day window, and the sentinel a minute after it
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        // The earliest alarm is start - 600,000 ms, the reminder's time minus its 600-second
        // advance.
        assertEquals(start - 600_000L, shadowOf(am).getScheduledAlarms().get(0).getTriggerAtMs());
        JSONArray logs = ok("listEventLogs", "{\"eventType\":\"WINDOW_REBUILT\"}").getJSONObject("data").getJSONArray("logs");
        // The WINDOW_REBUILT log text must name the js_reschedule caller.
        assertTrue(logs.toJSONString(), logs.toJSONString().contains("js_reschedule"));
    }

    @Test
    public void soundsAreListedResolvedPreviewedAndPicked() {
        JSONArray sounds = ok("listBuiltinSounds", "{}").getJSONArray("data");
        // Six built-in sounds are listed.
        assertEquals(6, sounds.size());
        // Takes the entry at index 1 and checks that resolving its uri gives back its label as the
        // title.
        JSONObject first = sounds.getJSONObject(1);
        assertEquals(first.getString("label"), ok("resolveSoundTitle", "{\"uri\":\"" + first.getString("uri") + "\"}")
                .getJSONObject("data").getString("title"));
        ok("previewSound", "{\"uri\":\"" + first.getString("uri") + "\"}");
        ok("stopSoundPreview", "{}");

        // The last argument is the file that the host hands back as the picked sound.
        JSONObject picked = host.call("HemeraModule", "pickCustomSound", JSONObject.parseObject("{\"kind\":\"LONG\"}"),
                "src/main/res/raw/remind_long_alarm.wav");
        assertEquals(picked.toJSONString(), 0, picked.getIntValue("code"));
        assertEquals("remind_long_alarm.wav", picked.getJSONObject("data").getString("title"));
        assertTrue(picked.getJSONObject("data").getString("uri").startsWith("content://"));
        // With no file picked, the call returns code 3.
        assertEquals(3, host.call("HemeraModule", "pickCustomSound", new JSONObject(), null).getIntValue("code"));
    }

    @Test
    public void eventLogIsAppendedListedAndExported() {
        // Version strings and counts are given as separate fields and combined into one detail
        // line.
        ok("appendEventLog", "{\"eventType\":\"DELTA_SYNC_SUCCESS\",\"caller\":\"js\",\"fromVersion\":\"3\","
                + "\"toVersion\":\"5\",\"recordCount\":2,\"elapsedMs\":40}");
        JSONObject listed = ok("listEventLogs", "{\"eventType\":\"DELTA_SYNC_SUCCESS\"}").getJSONObject("data");
        assertEquals(1, listed.getIntValue("filteredCount"));
        // The detail text follows the pattern records=N, version=A->B, elapsed=Mms.
        assertEquals("records=2, version=3->5, elapsed=40ms",
                listed.getJSONArray("logs").getJSONObject(0).getString("detail"));
        assertEquals(13, listed.getJSONArray("eventTypes").size());

        // Exporting writes a file that exists on disk and also returns the same entries as text,
        // each tagged with its bracketed event type.
        JSONObject exported = ok("exportEventLogs", "{\"eventType\":\"DELTA_SYNC_SUCCESS\"}").getJSONObject("data");
        assertNotNull(exported.getString("filePath"));
        assertTrue(new File(exported.getString("filePath")).isFile());
        assertTrue(exported.getString("exportText").contains("[DELTA_SYNC_SUCCESS]"));

        // An eventType that is present but unknown gets a different message from one that is
        // missing.
        assertError(call("appendEventLog", "{\"eventType\":\"NOPE\"}"), "unknown eventType");
        assertError(call("appendEventLog", "{}"), "eventType required");
    }
}
