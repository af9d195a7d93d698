/*
 * Broadcast target for the call screen's decline action, which asks both PhoneCallReminderService
 * and RingtoneService to stop.
 */
package cn.zenvirex.dailyschedule.schedulelib.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zenvirex.dailyschedule.schedulelib.service.PhoneCallReminderService;
import cn.zenvirex.dailyschedule.schedulelib.service.RingtoneService;

/**
 * 来电界面「拒接」：停止本地 PhoneCallReminderService 和铃声服务。
 */
public final class PhoneCallStopReceiver extends BroadcastReceiver {

    public static final String ACTION_DECLINE = "cn.zenvirex.dailyschedule.schedulelib.ACTION_PHONE_CALL_DECLINE";

    /**
     * The intent names this receiver explicitly and carries no extras. FLAG_UPDATE_CURRENT reuses
     * any existing PendingIntent with the same request code, and FLAG_IMMUTABLE keeps the intent
     * from being altered by the sender.
     */
    public static PendingIntent createDeclinePendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, PhoneCallStopReceiver.class)
                .setAction(ACTION_DECLINE);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is not checked, so any broadcast reaching this receiver stops both services.
        PhoneCallReminderService.requestStop(context);
        RingtoneService.requestStop(context);
    }
}
