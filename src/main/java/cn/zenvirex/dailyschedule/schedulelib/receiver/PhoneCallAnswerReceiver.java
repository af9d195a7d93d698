/*
 * Builds the "answer" PendingIntent for a call-style reminder by delegating to
 * HemeraLaunchHelper.createLaunchPendingIntent. When broadcast, it reads the route, schedule id
 * and title extras and passes them to HemeraLaunchHelper.openHostAppFromReminder.
 */
package cn.zenvirex.dailyschedule.schedulelib.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.zenvirex.dailyschedule.schedulelib.launch.HemeraLaunchHelper;

/**
 * 来电通知「接听」：打开 Hemera 并携带本地 cn.zenvirex.dailyschedule.schedulelib notificationRoute 定位页面。
 */
public final class PhoneCallAnswerReceiver extends BroadcastReceiver {

    public static final String ACTION_ANSWER = "cn.zenvirex.dailyschedule.schedulelib.ACTION_PHONE_CALL_ANSWER";

    /**
     * Deprecated but still read as extra keys by onReceive.
     */
    @Deprecated
    public static final String EXTRA_SCHEDULE_ID = "extra_schedule_id";
    @Deprecated
    public static final String EXTRA_CALLBACK_ROUTE = "extra_callback_route";

    /**
     * This overload passes a null schedule title to the full overload.
     */
    public static PendingIntent createAnswerPendingIntent(
            Context context,
            int requestCode,
            String callbackRoute,
            long scheduleId) {
        return createAnswerPendingIntent(context, requestCode, callbackRoute, scheduleId, null);
    }

    public static PendingIntent createAnswerPendingIntent(
            Context context,
            int requestCode,
            String callbackRoute,
            long scheduleId,
            String scheduleTitle) {
        return HemeraLaunchHelper.createLaunchPendingIntent(
                context, requestCode, callbackRoute, scheduleId, scheduleTitle);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras give a null route and a schedule id of -1, and both are passed on
        // unchanged.
        String callbackRoute = intent.getStringExtra(EXTRA_CALLBACK_ROUTE);
        long scheduleId = intent.getLongExtra(EXTRA_SCHEDULE_ID, -1L);
        // The title key is defined by HemeraLaunchHelper, and a missing extra yields null.
        String scheduleTitle = intent.getStringExtra(HemeraLaunchHelper.EXTRA_SCHEDULE_TITLE);
        HemeraLaunchHelper.openHostAppFromReminder(context, callbackRoute, scheduleId, scheduleTitle);
    }
}
