/*
 * Runs a phone-call-style reminder as a foreground service. start packs the reminder id, schedule
 * id, optional callback route and notification content into an intent and starts the service in
 * the foreground. onStartCommand reads them back, builds answer and decline PendingIntents, gets
 * the PHONE_CALL notification from ForegroundServiceStyleRegistry and calls startForeground.
 * requestStop sends ACTION_STOP to the same service, and it removes the notification and stops; a
 * system timeout does the same.
 */
package cn.zenvirex.dailyschedule.schedulelib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.foreground.style.ForegroundServiceStyleRegistry;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotificationChannels;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotifications;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;
import cn.zenvirex.dailyschedule.schedulelib.notification.style.NotificationStyleParams;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfile;
import cn.zenvirex.dailyschedule.schedulelib.receiver.PhoneCallAnswerReceiver;
import cn.zenvirex.dailyschedule.schedulelib.receiver.PhoneCallStopReceiver;

/**
 * 电话来电式提醒前台服务。
 */
public class PhoneCallReminderService extends Service {

    /**
     * These keys are shared between start and onStartCommand; the answer and decline handling
     * lives in the two receivers.
     */
    public static final String ACTION_STOP = "cn.zenvirex.dailyschedule.schedulelib.ACTION_STOP_PHONE_CALL";
    public static final String EXTRA_REMIND_ID = "extra_phone_call_remind_id";
    public static final String EXTRA_SCHEDULE_ID = "extra_phone_call_schedule_id";
    public static final String EXTRA_CALLBACK_ROUTE = "extra_phone_call_callback_route";

    /**
     * Fixed ID: a new start while the service runs replaces the shown call notification instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = 2002;
    private static final int DECLINE_REQUEST_CODE = 200;
    private static final int ANSWER_REQUEST_CODE = 201;

    public static void start(Context context, PriorityRemindProfile profile, long remindId,
                             ScheduleNotificationContent content, String callbackRoute, long scheduleId) {
        Intent intent = new Intent(context, PhoneCallReminderService.class);
        intent.putExtra(EXTRA_REMIND_ID, remindId);
        intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        if (callbackRoute != null) {
            intent.putExtra(EXTRA_CALLBACK_ROUTE, callbackRoute);
        }
        content.putToIntent(intent);
        // A service started this way must call startForeground soon, which onStartCommand does on
        // every path except the stop action.
        context.startForegroundService(intent);
    }

    public static void requestStop(Context context) {
        context.startService(new Intent(context, PhoneCallReminderService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is handled first, so no notification is built just to be torn down.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent falls back to id -1, no route and the default content.
        long remindId = intent != null ? intent.getLongExtra(EXTRA_REMIND_ID, -1L) : -1L;
        long scheduleId = intent != null ? intent.getLongExtra(EXTRA_SCHEDULE_ID, -1L) : -1L;
        String callbackRoute = intent != null ? intent.getStringExtra(EXTRA_CALLBACK_ROUTE) : null;
        ScheduleNotificationContent content = intent != null
                ? ScheduleNotificationContent.fromIntent(intent) : null;
        if (content == null) {
            // Fallback content with a generic title and empty text, so a notification can always
            // be built for startForeground.
            content = ScheduleNotificationContent.legacyPlainText("提醒", "");
        }

        // The channel must exist before the notification is posted, so it is ensured on every
        // start.
        RemindNotificationChannels.ensurePhoneCallChannel(this);

        // Request codes vary by reminder so the PendingIntents of different reminders are told
        // apart; e.g. remindId 1234 gives decline code 434 and answer code 435.
        int declineRequestCode = declineRequestCode(remindId);
        int answerRequestCode = answerRequestCode(remindId);
        PendingIntent declinePendingIntent = PhoneCallStopReceiver.createDeclinePendingIntent(this, declineRequestCode);
        PendingIntent answerPendingIntent = PhoneCallAnswerReceiver.createAnswerPendingIntent(
                this, answerRequestCode, callbackRoute, scheduleId, content.title);

        // Ongoing and not auto-cancelled, so the notification stays until it is answered, declined
        // or the service stops.
        NotificationStyleParams params = NotificationStyleParams.builder(RemindNotificationChannels.PHONE_CALL_CHANNEL_ID)
                .remindId(remindId)
                .groupKey(RemindNotifications.GROUP_PHONE_CALL)
                .ongoing(true)
                .autoCancel(false)
                .declineIntent(declinePendingIntent)
                .answerIntent(answerPendingIntent)
                .build();

        Notification notification = ForegroundServiceStyleRegistry
                .resolve(NotificationStyleType.PHONE_CALL)
                .build(this, content, params, null, null);
        startForeground(NOTIFICATION_ID, notification);
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Called when the system ends the foreground service's allowed run time; the notification is
     * removed and the service stops.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private static int declineRequestCode(long remindId) {
        // floorMod keeps the offset in 0..999 even for negative ids, so the default -1 maps to 999
        // and the code is 1199.
        return DECLINE_REQUEST_CODE + (int) Math.floorMod(remindId, 1000L);
    }

    private static int answerRequestCode(long remindId) {
        return ANSWER_REQUEST_CODE + (int) Math.floorMod(remindId, 1000L);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
