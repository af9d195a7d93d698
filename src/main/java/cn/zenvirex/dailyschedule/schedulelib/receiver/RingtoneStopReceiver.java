/*
 * Broadcast target for the stop action on ringing reminder notifications, which asks
 * RingtoneService to stop.
 */
package cn.zenvirex.dailyschedule.schedulelib.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zenvirex.dailyschedule.schedulelib.service.RingtoneService;

public final class RingtoneStopReceiver extends BroadcastReceiver {

    public static final String ACTION_STOP_RING = "cn.zenvirex.dailyschedule.schedulelib.ACTION_STOP_RING_BROADCAST";

    /**
     * AlarmReceiver passes contentStopRequestCode(remindId) as the request code, so each reminder
     * has its own PendingIntent. FLAG_IMMUTABLE keeps the target intent fixed.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, RingtoneStopReceiver.class)
                .setAction(ACTION_STOP_RING);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No reminder id is passed on, and the action is not checked, so this requests a stop of
        // whatever RingtoneService is playing.
        RingtoneService.requestStop(context);
    }
}
