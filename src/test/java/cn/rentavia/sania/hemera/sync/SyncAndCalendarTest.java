/*
 * Drives the periodic sync job and the system calendar calls of HemeraModule from start to end. A
 * real backend process is started per test and closed after it, and the test WorkManager is
 * installed first so runWork can meet the job's conditions and wait for each run. Results are read
 * back through module calls, the event log, the stored credentials and the calendar provider.
 */
package cn.rentavia.sania.hemera.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.work.WorkInfo;

import cn.rentavia.sania.host.PlanBackendProcess;
import cn.rentavia.sania.host.UniHost;
import cn.zenvirex.dailyschedule.schedulelib.preferences.CalendarSyncSettings;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * setupPeriodicSync and the periodic worker against the plan backend (stubs/PlanBackend.java),
 * cancelPeriodicSync, and the system calendar jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAndCalendarTest {

    /**
     * The backend process accepts only this token; passing anything else to setUpSyncAndRun makes
     * the version fetch fail.
     */
    private static final String TOKEN = "sync-token";

    @Rule
    public final UniHost host = new UniHost();

    private PlanBackendProcess backend;

    @Before
    public void setUp() throws Exception {
        // Must come before any call that enqueues work: it installs the test WorkManager with its
        // own single-thread executor and the test driver that runWork needs.
        host.controlWorkManager();
        backend = new PlanBackendProcess(TOKEN, "examples/plans.json");
    }

    @After
    public void tearDown() throws Exception {
        // A test may already have closed the backend; destroying and waiting on an ended process
        // returns at once, so closing twice does no harm.
        backend.close();
    }

    private JSONObject call(String method, String options) {
        return host.call("HemeraModule", method, options);
    }

    /** setupPeriodicSync, then the job's first run (the host's network condition met). */
    private WorkInfo setUpSyncAndRun(String token) throws Exception {
        // The reply must be code 0 before runWork, which looks up the unique work named
        // periodic_sync that this call enqueues.
        assertEquals(0, call("setupPeriodicSync", "{\"token\":\"" + token + "\",\"apiBaseUrl\":\"" + backend.baseUrl
                + "\",\"clientVersion\":\"0\"}").getIntValue("code"));
        return host.runWork("periodic_sync");
    }

    @Test
    public void theSyncRunPullsPlansThenFindsNothingNew() throws Exception {
        // Tag 501 exists locally so synced plans can resolve its name, and schedule 880003 exists
        // so the sync's removal of it can be observed.
        call("upsertTags", "{\"tags\":[{\"tagId\":501,\"tagName\":\"工作\"}]}");
        call("createSchedule", "{\"id\":880003,\"title\":\"已取消的会\",\"startTime\":1893654000000}");

        // A periodic job returns to ENQUEUED after a successful run instead of finishing.
        assertEquals(WorkInfo.State.ENQUEUED, setUpSyncAndRun(TOKEN).getState());
        // The first run pulls 3 records and moves the version from 0 to 3.
        assertTrue(host.eventLogs("DELTA_SYNC_SUCCESS").get(0).detail.startsWith("records=3, version=0->3"));
        JSONObject review = call("getSchedule", "{\"id\":880001}").getJSONObject("data");
        assertEquals("项目评审", review.getString("title"));
        assertEquals(990001L, review.getJSONArray("reminders").getJSONObject(0).getLongValue("id"));
        assertEquals("工作", review.getJSONArray("tags").getJSONObject(0).getString("tagName"));
        assertEquals("DAILY", call("getSchedule", "{\"id\":880002}").getJSONObject("data").getString("repeatRule"));
        assertEquals("schedule not found", call("getSchedule", "{\"id\":880003}").getString("msg"));
        assertTrue(host.eventLogs("WINDOW_REBUILT").stream().anyMatch(e -> "periodic_sync".equals(e.dispatchAction)));
        // The stored client version 3 is what the next run sends, which is why that run reports
        // unchanged.
        assertEquals("3", SyncCredentialStore.load(host.app).clientVersion);

        // an hour later, with the network still there
        host.runWork("periodic_sync");
        assertEquals("records=0, unchanged=true, version=3", host.eventLogs("DELTA_SYNC_SUCCESS").get(1).detail);
    }

    @Test
    public void aWrongTokenOrAStoppedBackendFailsAndAsksForARetry() throws Exception {
        // A rejected token is logged as a fetchVersion failure; the job stays ENQUEUED with one
        // run attempt, which is WorkManager's retry.
        WorkInfo retried = setUpSyncAndRun("wrong-token");
        assertEquals("fetchVersion failed", host.eventLogs("DELTA_SYNC_FAILED").get(0).detail);
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());

        // Cancelling first lets the next setup enqueue a new job whose attempt count starts again;
        // closing the backend makes its connection fail.
        call("cancelPeriodicSync", "{}");
        backend.close();
        assertEquals(1, setUpSyncAndRun(TOKEN).getRunAttemptCount());
        // With nothing listening, the failure detail names the loopback address.
        assertTrue(host.eventLogs("DELTA_SYNC_FAILED").get(1).detail, host.eventLogs("DELTA_SYNC_FAILED").get(1).detail.contains("127.0.0.1"));
    }

    @Test
    public void cancelPeriodicSyncClearsEverythingButTheEventLog() throws Exception {
        setUpSyncAndRun(TOKEN);
        // Enabled calendar sync with VIP schedules alarms, giving the cancel something to clear.
        call("setCalendarSyncSettings", "{\"enabled\":true,\"isVip\":true}");
        AlarmManager am = host.app.getSystemService(AlarmManager.class);
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());

        // Cancel removes the job, credentials, VIP flag, schedules, tags and alarms, but keeps the
        // one success row in the event log.
        assertEquals(0, call("cancelPeriodicSync", "{}").getIntValue("code"));
        assertEquals(WorkInfo.State.CANCELLED, host.workInfo("periodic_sync").getState());
        assertNull(SyncCredentialStore.load(host.app));
        assertFalse(CalendarSyncSettings.isVip(host.app));
        assertEquals(0, call("listSchedulesByDateRange", "{\"startTime\":0,\"endTime\":1,\"expandRepeat\":false}")
                .getJSONObject("data").getIntValue("total"));
        assertEquals(0, call("listTags", "{}").getJSONArray("data").size());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(1, host.eventLogs("DELTA_SYNC_SUCCESS").size());
    }

    private JSONObject syncToCalendar() {
        return call("syncToSystemCalendar", "{}").getJSONObject("data");
    }

    @Test
    public void syncToSystemCalendarChecksItsConditionsThenWritesEvents() throws Exception {
        // Twenty-four hours ahead, so both plans are future ones.
        long soon = System.currentTimeMillis() + 24 * 3_600_000L;
        long planId = call("createSchedule", "{\"title\":\"牙医\",\"startTime\":" + soon + ",\"location\":\"诊所\"}")
                .getJSONObject("data").getLongValue("scheduleId");
        long done = call("createSchedule", "{\"title\":\"已完成\",\"startTime\":" + soon + "}")
                .getJSONObject("data").getLongValue("scheduleId");
        // The completed plan must not be written, which is why exactly one event is created below.
        call("setCompleted", "{\"scheduleId\":" + done + ",\"completed\":true}");

        // The conditions are checked in this order: enabled, then VIP, then calendar permission;
        // each later reason shows only once the earlier ones pass.
        assertEquals("sync_disabled", syncToCalendar().getString("skipReason"));
        call("setCalendarSyncSettings", "{\"enabled\":true,\"isVip\":false}");
        assertEquals("not_vip", syncToCalendar().getString("skipReason"));
        call("setCalendarSyncSettings", "{\"enabled\":true,\"isVip\":true}");
        assertEquals("no_calendar_permission", syncToCalendar().getString("skipReason"));

        // the person allows calendar access; the host's device has one calendar
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        // With both permissions and the single owner-access calendar that UniHost inserts, the run
        // writes one event.
        JSONObject result = syncToCalendar();
        assertTrue(result.getBooleanValue("ran"));
        assertEquals(1, result.getIntValue("created"));
        // planSyncMap arrives as a JSON string keyed by plan id, each entry holding its calendar
        // eventId.
        JSONObject map = JSONObject.parseObject(result.getString("planSyncMap"));
        long eventId = map.getJSONObject(String.valueOf(planId)).getLongValue("eventId");
        // Reads the written event straight from the calendar provider to check its title and
        // location.
        try (Cursor event = host.app.getContentResolver().query(
                Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, String.valueOf(eventId)),
                new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION}, null, null, null)) {
            assertTrue(event.moveToFirst());
            assertEquals("牙医", event.getString(0));
            assertEquals("诊所", event.getString(1));
        }
        // A second run creates nothing for the plan it has already written.
        assertEquals(0, syncToCalendar().getIntValue("created"));
    }

    @Test
    public void openSystemCalendarShowsAnEventOrATime() {
        // the device's calendar app
        ComponentName app = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        // The calendar package must resolve as a launchable activity, since the started intent is
        // expected to name it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(app, launcher);

        // An eventId opens events/<id>; a beginTime alone opens time/<millis>.
        assertEquals(0, call("openSystemCalendar", "{\"eventId\":12}").getIntValue("code"));
        Intent shown = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals("content://com.android.calendar/events/12", shown.getDataString());
        assertEquals("com.android.calendar", shown.getPackage());

        assertEquals(0, call("openSystemCalendar", "{\"beginTime\":1893456000000}").getIntValue("code"));
        assertEquals("content://com.android.calendar/time/1893456000000",
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
