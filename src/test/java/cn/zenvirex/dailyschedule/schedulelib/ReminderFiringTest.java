/*
 * Follows a reminder from the moment HemeraModule arms its alarm to everything its firing
 * produces, by sending the PendingIntent held by the AlarmManager shadow. setUp calls init and
 * waits for the first window rebuild; createSchedule makes a reminder due DUE_IN_MS ahead; fire
 * sleeps past that, sends the alarm and polls the event log. Ringing is driven by building
 * RingtoneService from the intent the receiver started, and later stop intents go to that same
 * controller. Assertions read posted notifications, started services, reminder rows through
 * AppDatabase and log rows through host.eventLogs.
 */
package cn.zenvirex.dailyschedule.schedulelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import cn.rentavia.sania.host.UniHost;
import cn.zenvirex.dailyschedule.schedulelib.activity.HemeraLaunchTrampolineActivity;
import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;
import cn.zenvirex.dailyschedule.schedulelib.receiver.PhoneCallStopReceiver;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.AlarmScheduler;
import cn.zenvirex.dailyschedule.schedulelib.service.PhoneCallReminderService;
import cn.zenvirex.dailyschedule.schedulelib.service.RingtoneService;

import io.dcloud.feature.uniapp.UniHostActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.ZonedDateTime;

/**
 * A reminder's alarm going off, from the PendingIntent AlarmScheduler armed, through the receiver,
 * the notification, the ringing service, the log and the queue rebuild; and the notification's
 * actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderFiringTest {

    /**
     * sendWhenDue sleeps this plus 100 ms, 1600 ms in all, so the reminder is already due when its
     * alarm is sent.
     */
    private static final long DUE_IN_MS = 1_500L;

    @Rule
    public final UniHost host = new UniHost();

    private Context app;
    private AlarmManager am;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = host.app;
        am = app.getSystemService(AlarmManager.class);
        nm = app.getSystemService(NotificationManager.class);
        host.call("HemeraModule", "init", "{}");
        // init rebuilds the alarm window on a thread of its own
        UniHost.waitFor(() -> !host.eventLogs("WINDOW_REBUILT").isEmpty());
    }

    /** A schedule whose reminder is due a moment from now. */
    private long createSchedule(int priority, String extra) {
        // The single reminder is anchored at START with zero advance, so it is due at startTime,
        // now plus 1500 ms; extra is spliced in before the closing brace and, when not empty, must
        // begin with a comma.
        long start = System.currentTimeMillis() + DUE_IN_MS;
        return host.call("HemeraModule", "createSchedule", "{\"title\":\"提醒" + priority + "\",\"startTime\":" + start
                + ",\"priority\":" + priority + ",\"reminders\":[{\"anchor\":\"START\",\"advanceSeconds\":0}]" + extra + "}")
                .getJSONObject("data").getLongValue("scheduleId");
    }

    private PendingIntent armedAlarm(String action) {
        // Returns the first armed alarm whose saved intent carries the action; this is how
        // reminder alarms are told apart from sentinel alarms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.operation;
            }
        }
        throw new AssertionError("no alarm armed for " + action);
    }

    /** AlarmManager sends the alarm's PendingIntent when its time comes. */
    private static void sendWhenDue(PendingIntent operation) throws Exception {
        // Sends the PendingIntent as AlarmManager would, once the 1600 ms sleep has put the
        // reminder past due.
        Thread.sleep(DUE_IN_MS + 100);
        operation.send();
    }

    private void fire(PendingIntent operation, String loggedAs) throws Exception {
        sendWhenDue(operation);
        // Handling the alarm is asynchronous, so this polls for the named log row instead of
        // idling a looper once.
        UniHost.waitFor(() -> !host.eventLogs(loggedAs).isEmpty());
    }

    private Intent nextStartedService(Class<?> service) {
        // Takes the next started-service intent off the shadow's queue and checks its component,
        // so callers must consume services in the order they were started.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static MediaPlayer player(RingtoneService service) throws Exception {
        // The ringing MediaPlayer is private; reflection reads it to check whether it is playing
        // or has been released to null.
        Field field = RingtoneService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    /** Fires the reminder of a new schedule and runs the ringing service it starts, as Android does. */
    private ServiceController<RingtoneService> ring(int priority) throws Exception {
        createSchedule(priority, "");
        fire(armedAlarm(AlarmScheduler.ACTION_REMINDER), "REMINDER_TRIGGERED");
        // startCommand(0, 1) delivers the receiver's intent as start id 1; tests later pass stop
        // intents to the same controller as start id 2.
        return Robolectric.buildService(RingtoneService.class, nextStartedService(RingtoneService.class))
                .create().startCommand(0, 1);
    }

    @Test
    public void priorityOneRingsWithTheCallCardAndRebuildsTheQueue() throws Exception {
        long id = createSchedule(1, "");
        // The reminder row is read through UniHost.offMain before firing, to keep its planned time
        // for the comparison below.
        RemindEntity before = UniHost.offMain(() -> AppDatabase.get(app).remindDao().listAll().get(0));
        fire(armedAlarm(AlarmScheduler.ACTION_REMINDER), "REMINDER_TRIGGERED");

        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("提醒1", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent started = nextStartedService(RingtoneService.class);
        // Priority 1 selects the phone-call style, whose short sound URI ends in
        // remind_voice_future.
        assertEquals("PHONE_CALL", started.getStringExtra(RingtoneService.EXTRA_NOTIFICATION_STYLE));
        assertTrue(started.getStringExtra(RingtoneService.EXTRA_SHORT_SOUND_URI).endsWith("remind_voice_future"));
        RingtoneService service = Robolectric.buildService(RingtoneService.class, started).create().startCommand(0, 1).get();
        Notification card = shadowOf(service).getLastForegroundNotification();
        // The foreground card uses the phone-call layout, and the player has started.
        assertEquals(R.layout.notification_phone_call, card.contentView.getLayoutId());
        assertTrue(player(service).isPlaying());

        ScheduleEventLogEntity triggered = host.eventLogs("REMINDER_TRIGGERED").get(0);
        assertEquals(id, triggered.scheduleId);
        // plannedEpochMilli records the reminder's scheduled time rather than when it fired, so it
        // equals nextRemindTime as read before firing.
        assertEquals(before.nextRemindTime.longValue(), triggered.plannedEpochMilli);
        assertEquals("PHONE_CALL_AND_FOREGROUND_SERVICE", triggered.dispatchAction);
        // a one-off reminder has no next time once it has fired
        assertNull(UniHost.offMain(() -> AppDatabase.get(app).remindDao().findById(before.id)).nextRemindTime);

        // Firing starts exactly one worker run, and a rebuild logged with CALLER_WORKER shows that
        // the worker rebuilt the queue.
        UniHost.waitFor(() -> !host.eventLogs("WORKER_SUCCESS").isEmpty());
        assertEquals(1, host.eventLogs("WORKER_STARTED").size());
        assertTrue(host.eventLogs("WINDOW_REBUILT").stream().anyMatch(e -> AlarmScheduler.CALLER_WORKER.equals(e.dispatchAction)));
    }

    @Test
    public void priorityThreeOnlyPostsTheCardAndACompletedScheduleIsSkipped() throws Exception {
        createSchedule(3, "");
        fire(armedAlarm(AlarmScheduler.ACTION_REMINDER), "REMINDER_TRIGGERED");
        // Priority 3 only posts the card: one notification, and no service started.
        assertEquals("NOTIFICATION_ONLY", host.eventLogs("REMINDER_TRIGGERED").get(0).dispatchAction);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNull(shadowOf(host.app).getNextStartedService());
        UniHost.waitFor(() -> !host.eventLogs("WORKER_SUCCESS").isEmpty());

        // completed by a batched write that leaves the armed alarm in place
        nm.cancelAll();
        long done = createSchedule(0, "");
        // skipReschedule leaves the armed alarm in place, so firing it reaches the receiver with a
        // completed schedule, which it logs as SKIPPED_COMPLETED and does not notify.
        host.call("HemeraModule", "updateSchedule", "{\"id\":" + done + ",\"completed\":true,\"skipReschedule\":true}");
        sendWhenDue(armedAlarm(AlarmScheduler.ACTION_REMINDER));
        UniHost.waitFor(() -> host.eventLogs("REMINDER_TRIGGERED").size() == 2);
        assertEquals("SKIPPED_COMPLETED", host.eventLogs("REMINDER_TRIGGERED").get(1).dispatchAction);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void remindersDueTogetherBeyondTheWindowAllFire() throws Exception {
        // Creates MAX_WINDOW + 1 reminders due at about the same moment, one more than the window
        // arms.
        for (int i = 0; i <= AlarmScheduler.MAX_WINDOW; i++) {
            createSchedule(3, "");
        }
        // A single sleep makes all of them due before any alarm is sent.
        Thread.sleep(DUE_IN_MS + 100);
        // each firing's rebuild arms those still due, the one left out of the full window among them
        for (int fired = 1; fired <= AlarmScheduler.MAX_WINDOW + 1; fired++) {
            // A final copy of the counter for the lambda: after the n-th send, the test waits for
            // exactly n worker successes before taking the next armed alarm.
            int runs = fired;
            armedAlarm(AlarmScheduler.ACTION_REMINDER).send();
            UniHost.waitFor(() -> host.eventLogs("WORKER_SUCCESS").size() == runs);
        }
        // Every reminder fires exactly once, the one that was left out of the window included.
        assertEquals(AlarmScheduler.MAX_WINDOW + 1, host.eventLogs("REMINDER_TRIGGERED").size());
    }

    @Test
    public void aDailyScheduleBegunLongAgoRemindsTodayAfterAnEarlierDayIsDone() throws Exception {
        // The start is 600 days back at today's time of day plus 1.5 s, so today's occurrence of
        // the daily schedule comes due in a moment.
        ZonedDateTime today = ZonedDateTime.now().plus(Duration.ofMillis(DUE_IN_MS));
        long id = host.call("HemeraModule", "createSchedule", "{\"title\":\"晨读\",\"startTime\":"
                + today.minusDays(600).toInstant().toEpochMilli() + ",\"repeatRule\":\"DAILY\",\"priority\":3,"
                + "\"reminders\":[{\"anchor\":\"START\",\"advanceSeconds\":0}]}").getJSONObject("data").getLongValue("scheduleId");
        // Completes only yesterday's occurrence; today's must still fire and only notify.
        host.call("HemeraModule", "setCompleted", "{\"scheduleId\":" + id + ",\"completed\":true,\"occurrenceTime\":"
                + today.minusDays(1).toInstant().toEpochMilli() + "}");
        fire(armedAlarm(AlarmScheduler.ACTION_REMINDER), "REMINDER_TRIGGERED");
        assertEquals("NOTIFICATION_ONLY", host.eventLogs("REMINDER_TRIGGERED").get(0).dispatchAction);
    }

    @Test
    public void theSentinelRebuildsTheQueue() throws Exception {
        createSchedule(3, "");
        // The sentinel alarm fires on its own action and ends in a worker run that rebuilds the
        // window.
        fire(armedAlarm(AlarmScheduler.ACTION_SENTINEL), "SENTINEL_TRIGGERED");
        UniHost.waitFor(() -> !host.eventLogs("WORKER_SUCCESS").isEmpty());
        assertTrue(host.eventLogs("WINDOW_REBUILT").stream().anyMatch(e -> AlarmScheduler.CALLER_WORKER.equals(e.dispatchAction)));
    }

    @Test
    public void theRingingCardsCloseActionAndTheStopReceiverStopTheSound() throws Exception {
        // Priority 0 rings with the plain ringtone card rather than the phone-call card.
        ServiceController<RingtoneService> ringing = ring(0);
        Notification card = shadowOf(ringing.get()).getLastForegroundNotification();
        assertEquals(R.layout.notification_ringtone, card.contentView.getLayoutId());
        MediaPlayer player = player(ringing.get());

        // The card's content intent produces a RingtoneService start; delivering it as start id 2
        // stops the service, releases the player to END and nulls the field.
        card.contentIntent.send();
        ShadowLooper.idleMainLooper();
        ringing.withIntent(nextStartedService(RingtoneService.class)).startCommand(0, 2);
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        assertNull(player(ringing.get()));
        assertTrue(shadowOf(player).getState().name().equals("END"));

        // the content card's swipe goes through RingtoneStopReceiver
        shadowOf(nm).getAllNotifications().get(0).deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // The swipe produces an ACTION_STOP start of RingtoneService.
        assertEquals(RingtoneService.ACTION_STOP, nextStartedService(RingtoneService.class).getAction());
    }

    @Test
    public void decliningTheCallCardStopsBothServices() throws Exception {
        ServiceController<RingtoneService> ringing = ring(1);
        // Sending the decline PendingIntent produces stop starts for PhoneCallReminderService and
        // then for RingtoneService, checked in that order.
        PhoneCallStopReceiver.createDeclinePendingIntent(app, 1).send();
        ShadowLooper.idleMainLooper();
        assertEquals(PhoneCallReminderService.ACTION_STOP, nextStartedService(PhoneCallReminderService.class).getAction());
        ringing.withIntent(nextStartedService(RingtoneService.class)).startCommand(0, 2);
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        assertNull(player(ringing.get()));
    }

    @Test
    public void tappingTheCardOpensTheHostAppWithTheLaunchArgument() throws Exception {
        long id = createSchedule(3, "");
        fire(armedAlarm(AlarmScheduler.ACTION_REMINDER), "REMINDER_TRIGGERED");
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        // Tapping the card first starts HemeraLaunchTrampolineActivity rather than the host app.
        Intent trampoline = shadowOf(host.app).getNextStartedActivity();
        assertEquals(HemeraLaunchTrampolineActivity.class.getName(), trampoline.getComponent().getClassName());

        // Running the trampoline launches UniHostActivity with arguments schedule_id:<id>;
        // consumeLaunchArg returns that string once, and a second call returns an empty one.
        Robolectric.buildActivity(HemeraLaunchTrampolineActivity.class, trampoline).setup();
        Intent launched = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UniHostActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("schedule_id:" + id, launched.getStringExtra("arguments"));
        assertEquals("schedule_id:" + id, host.call("HemeraModule", "consumeLaunchArg", "{}").getJSONObject("data").getString("raw"));
        assertEquals("", host.call("HemeraModule", "consumeLaunchArg", "{}").getJSONObject("data").getString("raw"));
    }
}
