/*
 * Handles the two alarm broadcasts defined by AlarmScheduler. A sentinel broadcast logs an event
 * and enqueues RebuildAlarmQueueWorker. A reminder broadcast carrying a remind id loads the
 * reminder and its schedule and checks whether completion should suppress it. If not suppressed,
 * it posts a notification or starts RingtoneService according to the schedule's priority profile.
 * Afterwards it recomputes the next remind time of every reminder on that schedule, logs the
 * outcome and enqueues a queue rebuild. Both paths run on a throwaway single-thread executor while
 * goAsync keeps the broadcast open, and finish and shutdown sit in finally blocks.
 */
package cn.zenvirex.dailyschedule.schedulelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleEventLogRepository;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.TagRepository;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.PriorityRemindStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.RemindDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.TagEntity;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotifications;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfile;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfileStore;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.AlarmScheduler;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.RemindTimeUtil;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.ScheduleCompletionUtil;
import cn.zenvirex.dailyschedule.schedulelib.service.RingtoneService;
import cn.zenvirex.dailyschedule.schedulelib.worker.RebuildAlarmQueueWorker;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (AlarmScheduler.ACTION_SENTINEL.equals(action)) {
            // goAsync lets the work outlive onReceive. The executor thread must call finish, which
            // the finally block guarantees even if logging throws.
            final PendingResult pr = goAsync();
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    ScheduleEventLogRepository.from(context).logSentinelTriggered();
                } finally {
                    // The rebuild is enqueued in finally, so the alarm queue is refreshed even
                    // when the sentinel log write fails.
                    RebuildAlarmQueueWorker.enqueue(context);
                    pr.finish();
                    executor.shutdown();
                }
            });
            return;
        }
        if (AlarmScheduler.ACTION_REMINDER.equals(action)) {
            long remindId = intent.getLongExtra(AlarmScheduler.EXTRA_REMIND_ID, -1L);
            // -1 is the default for a missing extra, and such broadcasts return before goAsync, so
            // no background work is started.
            if (remindId == -1L) return;
            final PendingResult pr = goAsync();
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    handleReminder(context, remindId);
                } finally {
                    pr.finish();
                    executor.shutdown();
                }
            });
        }
    }

    /**
     * Tolerates a reminder or schedule that has been deleted. Notification content and the
     * priority profile are still built from a null plan, so a reminder can still be dispatched
     * with the fallback style from the profile store.
     */
    private void handleReminder(Context context, long remindId) {
        AppDatabase db = AppDatabase.get(context);
        RemindDao remindDao = db.remindDao();
        ScheduleDao planDao = db.scheduleDao();

        RemindEntity remind = remindDao.findById(remindId);
        ScheduleEntity plan = null;
        if (remind != null) {
            plan = planDao.findById(remind.scheduleId);
        }

        // Stays -1 in the log when the reminder or schedule is missing or computeTriggerEpochMilli
        // throws.
        long intendedAt = -1L;
        if (remind != null && plan != null) {
            try {
                intendedAt = RemindTimeUtil.computeTriggerEpochMilli(remind, plan);
            } catch (Exception ignored) {
                // keep -1
            }
        }

        // Tags are looked up only for a plan that has a database id, otherwise the content is
        // built from an empty list.
        List<TagEntity> tags = Collections.emptyList();
        if (plan != null && plan.id != null) {
            tags = TagRepository.from(context).findTagsByPlanIdSync(plan.id);
        }
        ScheduleNotificationContent notificationContent = ScheduleNotificationContent.from(plan, tags);
        PriorityRemindProfile profile = PriorityRemindProfileStore.get(context)
                .resolveForScheduleSync(plan != null ? plan.priority : null);
        // The loaded next remind time is handed to the suppression check before the loop below
        // writes fresh values to the database.
        Long remindNextBeforeDispatch = remind != null ? remind.nextRemindTime : null;
        // Suppression needs both the schedule and the reminder. A suppressed reminder is still
        // logged as SKIPPED_COMPLETED, and its next times are still recomputed and the queue
        // rebuilt.
        boolean skipDispatch = plan != null
                && remind != null
                && ScheduleCompletionUtil.shouldSuppressReminder(
                        plan, remind, planDao, remindNextBeforeDispatch);
        String priorityStyle = profile.styleSummary();
        String dispatchOutcome;
        if (skipDispatch) {
            dispatchOutcome = "SKIPPED_COMPLETED";
        } else {
            // Only PHONE_CALL takes the phone-call path, and every other effective style goes to
            // the content-card path. Both return the outcome label that is written to the event
            // log.
            switch (profile.effectiveNotificationStyle()) {
                case PHONE_CALL:
                    dispatchOutcome = dispatchPhoneCallReminder(
                            context, remindId, remind, plan, notificationContent, profile);
                    break;
                default:
                    dispatchOutcome = dispatchContentCardReminder(
                            context, remindId, remind, plan, notificationContent, profile);
                    break;
            }
        }

        String nextRemindTimeStr = null;
        if (remind != null && plan != null) {
            // Every reminder on the schedule is recomputed, not just the one that fired. Only the
            // fired reminder's value is formatted for the log, as "next=" plus an ISO local
            // date-time in the system zone, and it stays null when no next time exists.
            for (RemindEntity r : remindDao.findByScheduleId(remind.scheduleId)) {
                Long nextRemindTime = RemindTimeUtil.computeNextRemindTime(r, plan, planDao);
                remindDao.updateNextRemindTime(r.id, nextRemindTime);
                if (r.id == remind.id && nextRemindTime != null) {
                    nextRemindTimeStr = "next=" + Instant.ofEpochMilli(nextRemindTime)
                            .atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                }
            }
        }

        // -1 in the log means the reminder row was not found.
        long planId = remind != null ? remind.scheduleId : -1L;
        ScheduleEventLogRepository
                .from(context)
                .logReminderTriggered(remindId, planId, intendedAt, priorityStyle, dispatchOutcome, nextRemindTimeStr);
        // Enqueued last, after the next remind times above have been written.
        RebuildAlarmQueueWorker.enqueue(context);
    }

    /**
     * Maps the profile style to an action. NONE posts nothing. NOTIFICATION_ONLY posts a silent
     * content notification. RING posts a notification with a stop action and starts
     * RingtoneService. A missing reminder plays with LOOP, and a missing schedule id becomes -1.
     */
    private static String dispatchContentCardReminder(Context context, long remindId, RemindEntity remind,
            ScheduleEntity schedule, ScheduleNotificationContent notificationContent, PriorityRemindProfile profile) {
        CustomLongPlayStyle playStyle = remind != null ? remind.effectivePlayStyle() : CustomLongPlayStyle.LOOP;
        long scheduleId = schedule != null && schedule.id != null ? schedule.id : -1L;
        String notificationRoute = profile.notificationRoute;
        switch (profile.style) {
            case NONE:
                return "SKIPPED_BY_PRIORITY";
            case NOTIFICATION_ONLY:
                // A positive schedule id gets the schedule-specific notification. Otherwise a
                // generic one is posted with id -1 and no stop action.
                if (scheduleId > 0L) {
                    RemindNotifications.postScheduleContentNotification(context, remindId, scheduleId,
                            notificationContent, notificationRoute);
                } else {
                    RemindNotifications.postContentNotification(context, remindId, notificationContent,
                            notificationRoute, -1L, null);
                }
                return "NOTIFICATION_ONLY";
            case RING:
                // The stop action's request code comes from contentStopRequestCode(remindId), so
                // each reminder's stop PendingIntent is kept apart from the others.
                RemindNotifications.postContentNotification(context, remindId, notificationContent,
                        notificationRoute, scheduleId,
                        RingtoneStopReceiver.createPendingIntent(context,
                                RemindNotifications.contentStopRequestCode(remindId)));
                RingtoneService.startWithProfile(context, profile, remindId, notificationContent, scheduleId,
                        playStyle);
                return "NOTIFICATION_AND_FOREGROUND_SERVICE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Checks NONE before reading anything else. The NOTIFICATION_ONLY and RING branches make the
     * same calls as the content-card path, and they differ only by their PHONE_CALL_-prefixed
     * outcome labels.
     */
    private static String dispatchPhoneCallReminder(Context context, long remindId, RemindEntity remind,
            ScheduleEntity schedule, ScheduleNotificationContent notificationContent, PriorityRemindProfile profile) {
        if (profile.style == PriorityRemindStyle.NONE) {
            return "SKIPPED_BY_PRIORITY";
        }
        CustomLongPlayStyle playStyle = remind != null ? remind.effectivePlayStyle() : CustomLongPlayStyle.LOOP;
        long scheduleId = schedule != null && schedule.id != null ? schedule.id : -1L;
        String notificationRoute = profile.notificationRoute;
        switch (profile.style) {
            case NOTIFICATION_ONLY:
                if (scheduleId > 0L) {
                    RemindNotifications.postScheduleContentNotification(context, remindId, scheduleId,
                            notificationContent, notificationRoute);
                } else {
                    RemindNotifications.postContentNotification(context, remindId, notificationContent,
                            notificationRoute, -1L, null);
                }
                return "PHONE_CALL_NOTIFICATION_ONLY";
            case RING:
                RemindNotifications.postContentNotification(context, remindId, notificationContent,
                        notificationRoute, scheduleId,
                        RingtoneStopReceiver.createPendingIntent(context,
                                RemindNotifications.contentStopRequestCode(remindId)));
                RingtoneService.startWithProfile(context, profile, remindId, notificationContent, scheduleId,
                        playStyle);
                return "PHONE_CALL_AND_FOREGROUND_SERVICE";
            default:
                return "UNKNOWN";
        }
    }
}
