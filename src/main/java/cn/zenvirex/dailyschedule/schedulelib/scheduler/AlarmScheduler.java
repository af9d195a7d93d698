/*
 * Keeps a rolling set of at most MAX_WINDOW reminder alarms for the next seven days. reschedule
 * fills in missing next trigger times and cancels every alarm this class owns. It then sets one
 * alarm per slot under request code RC_WINDOW_BASE + index, with the reminder id as an extra, and
 * one sentinel alarm after the last slot. When no slot exists, the sentinel is set near the next
 * reminder beyond the window instead. All alarms target AlarmReceiver with ACTION_REMINDER or
 * ACTION_SENTINEL.
 */
package cn.zenvirex.dailyschedule.schedulelib.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleEventLogRepository;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.RemindDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotificationChannels;
import cn.zenvirex.dailyschedule.schedulelib.receiver.AlarmReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class AlarmScheduler {

    public static final String CALLER_WORKER  = "worker";
    public static final String CALLER_STARTUP = "startup";

    /**
     * cancelAll clears request codes RC_WINDOW_BASE to RC_WINDOW_BASE + MAX_WINDOW - 1, which
     * matches the slots reschedule can use.
     */
    public static final int    MAX_WINDOW   = 5;
    public static final String EXTRA_REMIND_ID = "remindId";

    public static final String ACTION_REMINDER = "cn.zenvirex.dailyschedule.schedulelib.ACTION_REMINDER";
    public static final String ACTION_SENTINEL = "cn.zenvirex.dailyschedule.schedulelib.ACTION_SENTINEL";

    private static final String TAG = "AlarmScheduler";
    /**
     * Sets how long after the last slot the sentinel fires, and also the grace period for overdue
     * reminders.
     */
    private static final long   SENTINEL_DELAY_MS = TimeUnit.MINUTES.toMillis(1);
    private static final long   WINDOW_MS         = TimeUnit.DAYS.toMillis(7);

    private AlarmScheduler() {}

    public static void scheduleOnStartup(Context ctx) {
        // Only the application context is captured by the thread. Channel setup runs on the
        // caller's thread, and the database work of reschedule runs on the new one.
        Context app = ctx.getApplicationContext();
        RemindNotificationChannels.ensureAllWhenNotificationsAllowed(app);
        new Thread(() -> reschedule(app, CALLER_STARTUP), "alarm-startup-check").start();
    }

    public static void reschedule(Context ctx, String caller) {
        AppDatabase db       = AppDatabase.get(ctx);
        RemindDao remindDao   = db.remindDao();
        ScheduleDao scheduleDao = db.scheduleDao();
        AlarmManager am      = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        if (am == null) {
            Log.e(TAG, "AlarmManager unavailable, skip reschedule");
            return;
        }

        long nowMs  = Instant.now().toEpochMilli();
        long endMs  = nowMs + WINDOW_MS;

        // Fill next_remind_time on reminders where it is still null.
        List<RemindEntity> nullNextList = remindDao.listByNullNextRemindTime();
        // A reminder whose schedule no longer exists keeps a null time. This loop runs before the
        // window query so that freshly computed times can enter it.
        for (RemindEntity r : nullNextList) {
            ScheduleEntity schedule = scheduleDao.findById(r.scheduleId);
            if (schedule == null) {
                continue;
            }
            Long next = RemindTimeUtil.computeNextRemindTime(r, schedule, scheduleDao);
            remindDao.updateNextRemindTime(r.id, next);
        }

        // Snapshot all pending reminders that fall in the active window.
        List<RemindEntity> inWindow = remindDao.listPendingBefore(endMs);
        List<long[]> slots = new ArrayList<>();
        // Pending reminders that came due more than a minute (the sentinel's delay) ago are dropped.
        // One that fell due while the window was full still gets a slot and fires at once. Slots
        // keep the order returned by listPendingBefore.
        for (RemindEntity r : inWindow) {
            if (r.nextRemindTime >= nowMs - SENTINEL_DELAY_MS) {
                slots.add(new long[]{r.id, r.nextRemindTime});
            }
        }

        // Example: eight slots give count 5, so only the first five in query order get alarms and
        // the sentinel follows the fifth.
        int count = Math.min(slots.size(), MAX_WINDOW);

        // Cancel any previously scheduled alarms before replacing them.
        cancelAll(ctx);

        // cancelAll has already run, so leftovers from a larger earlier window are gone; going
        // from five slots to two would otherwise leave codes 3 to 5 armed with stale ids.
        for (int i = 0; i < count; i++) {
            long remindId  = slots.get(i)[0];
            long triggerMs = slots.get(i)[1];
            // Slot i uses request code RC_WINDOW_BASE + i. FLAG_UPDATE_CURRENT replaces the remindId
            // extra of an earlier PendingIntent with the same code.
            scheduleAlarm(am, triggerMs, buildReminderPendingIntent(ctx, RC_WINDOW_BASE + i, remindId));
        }

        if (count > 0) {
            // Example: a last slot at T puts the sentinel at T + 60,000 ms.
            long sentinelMs = slots.get(count - 1)[1] + SENTINEL_DELAY_MS;
            scheduleAlarm(am, sentinelMs, buildSentinelPendingIntent(ctx));
        } else {
            // No pending reminders in the active window. Wake near the next one outside it.
            RemindEntity next = remindDao.findFirstPendingAfter(endMs);
            if (next != null && next.nextRemindTime != null) {
                // Example at nowMs = 0: a reminder ten days out gives max(60,000, three days) =
                // three days, while one at seven days plus 30 seconds gives the one-minute floor.
                long wakeMs = Math.max(nowMs + SENTINEL_DELAY_MS, next.nextRemindTime - WINDOW_MS);
                scheduleAlarm(am, wakeMs, buildSentinelPendingIntent(ctx));
            }
        }

        ScheduleEventLogRepository.from(ctx).logWindowRebuilt(count, caller);
    }

    /**
     * Reminder intents are rebuilt with a dummy id of 0 because extras are not part of
     * PendingIntent matching; request code, action and target component are.
     */
    public static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        for (int i = RC_WINDOW_BASE; i < RC_WINDOW_BASE + MAX_WINDOW; i++) {
            am.cancel(buildReminderPendingIntent(ctx, i, 0L));
        }
        am.cancel(buildSentinelPendingIntent(ctx));
    }

    /**
     * The sentinel's code 0 sits below the reminder codes 1 to MAX_WINDOW, so the two never
     * collide.
     */
    private static final int RC_SENTINEL    = 0;
    private static final int RC_WINDOW_BASE = 1;

    /**
     * Without exact-alarm permission on Android 12 and later, or when the exact call throws
     * SecurityException, this falls back to setAndAllowWhileIdle, which may fire late. RTC_WAKEUP
     * makes triggerMs a wall-clock epoch time in millis that wakes the device.
     */
    private static void scheduleAlarm(AlarmManager am, long triggerMs, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            Log.w(TAG, "Exact alarm permission unavailable, scheduling inexact fallback");
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi);
            return;
        }
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi);
        } catch (SecurityException e) {
            Log.w(TAG, "Exact alarm rejected, scheduling inexact fallback", e);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi);
        }
    }

    private static PendingIntent buildReminderPendingIntent(Context ctx, int requestCode, long remindId) {
        Intent intent = new Intent(ctx, AlarmReceiver.class)
                .setAction(ACTION_REMINDER)
                .putExtra(EXTRA_REMIND_ID, remindId);
        return PendingIntent.getBroadcast(ctx, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only one sentinel exists at a time, because setting an alarm with the same PendingIntent
     * replaces the earlier one.
     */
    private static PendingIntent buildSentinelPendingIntent(Context ctx) {
        Intent intent = new Intent(ctx, AlarmReceiver.class).setAction(ACTION_SENTINEL);
        return PendingIntent.getBroadcast(ctx, RC_SENTINEL, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
