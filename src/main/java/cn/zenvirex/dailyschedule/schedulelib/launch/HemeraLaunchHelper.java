/*
 * Opens the host app from a reminder in two ways. openHostAppFromReminder computes a launch
 * argument, saves it to HemeraLaunchArgStore, also passes it as intent extras, starts the
 * package's launcher activity, then stops the ringtone and phone-call services.
 * createLaunchPendingIntent instead packs id, route and title into extras for the trampoline
 * activity, which acts later.
 */
package cn.zenvirex.dailyschedule.schedulelib.launch;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.zenvirex.dailyschedule.schedulelib.activity.HemeraLaunchTrampolineActivity;
import cn.zenvirex.dailyschedule.schedulelib.service.PhoneCallReminderService;
import cn.zenvirex.dailyschedule.schedulelib.service.RingtoneService;

public final class HemeraLaunchHelper {
    private HemeraLaunchHelper() {
    }

    public static boolean openHostAppFromReminder(Context context, String callbackRoute, long scheduleId) {
        return openHostAppFromReminder(context, callbackRoute, scheduleId, null);
    }

    public static boolean openHostAppFromReminder(Context context, String callbackRoute, long scheduleId, String scheduleTitle) {
        Context app = context.getApplicationContext();
        String rawArg = resolveLaunchArg(callbackRoute, scheduleId, scheduleTitle);
        // The argument is saved before the launch intent is checked, so it stays pending even when
        // this method returns false. An empty argument is not saved.
        HemeraLaunchArgStore.savePending(app, rawArg);

        // With no launchable activity, nothing starts and the ringing services keep running.
        Intent launchIntent = resolveLaunchIntent(app);
        if (launchIntent == null) {
            return false;
        }
        // setFlags replaces any flags the package manager put on the intent. CLEAR_TOP with
        // SINGLE_TOP reuses an existing top instance rather than stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Extras are added only when there is an argument. The same string goes under EXTRA_TEXT
        // and "arguments".
        if (!rawArg.isEmpty()) {
            launchIntent.putExtra(Intent.EXTRA_TEXT, rawArg);
            launchIntent.putExtra("arguments", rawArg);
        }
        app.startActivity(launchIntent);

        // Both services are asked to stop only after the activity start has been issued.
        RingtoneService.requestStop(app);
        PhoneCallReminderService.requestStop(app);
        return true;
    }

    /**
     * Keys under which createLaunchPendingIntent stores its values.
     */
    public static final String EXTRA_SCHEDULE_ID = "extra_schedule_id";
    public static final String EXTRA_CALLBACK_ROUTE = "extra_callback_route";
    public static final String EXTRA_SCHEDULE_TITLE = "extra_schedule_title";

    /**
     * 创建一个 PendingIntent，指向 [HemeraLaunchTrampolineActivity]。
     *
     * @param requestCode 需唯一以避免 PendingIntent 复用问题
     */
    public static PendingIntent createLaunchPendingIntent(Context context,
                                                          int requestCode,
                                                          String callbackRoute,
                                                          long scheduleId) {
        return createLaunchPendingIntent(context, requestCode, callbackRoute, scheduleId, null);
    }

    public static PendingIntent createLaunchPendingIntent(Context context,
                                                          int requestCode,
                                                          String callbackRoute,
                                                          long scheduleId,
                                                          String scheduleTitle) {
        Intent intent = new Intent(context, HemeraLaunchTrampolineActivity.class);
        // The id is always stored, even when it is 0 or negative. The route is stored only when
        // non-null and the title only when non-empty.
        intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        if (callbackRoute != null) {
            intent.putExtra(EXTRA_CALLBACK_ROUTE, callbackRoute);
        }
        if (!TextUtils.isEmpty(scheduleTitle)) {
            intent.putExtra(EXTRA_SCHEDULE_TITLE, scheduleTitle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntents match on request code and intent, not extras. With FLAG_UPDATE_CURRENT,
        // reusing a requestCode overwrites the extras of the earlier PendingIntent, so each
        // reminder needs its own code. FLAG_IMMUTABLE stops senders from changing the intent.
        return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Tries the package manager's launch intent first. If there is none, it falls back to an
     * explicit MAIN/LAUNCHER intent in this package, and returns null only if neither resolves.
     */
    private static Intent resolveLaunchIntent(Context app) {
        PackageManager pm = app.getPackageManager();
        String packageName = app.getPackageName();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            return launchIntent;
        }

        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        if (mainIntent.resolveActivity(pm) != null) {
            return mainIntent;
        }
        return null;
    }

    /**
     * Precedence is voice route, then other route, then id, then empty. Example: route "/a?x=1"
     * with id 42 gives "hemera_route:/a?x=1&hemeraScheduleId=42"; a null route with id 42 gives
     * "schedule_id:42".
     */
    private static String resolveLaunchArg(String callbackRoute, long scheduleId, String scheduleTitle) {

        if (!TextUtils.isEmpty(callbackRoute)) {
            String route = callbackRoute.trim();
            // The voice route ignores scheduleId and builds a spoken prologue from the trimmed
            // title, or 日程 when the title is empty.
            if (route.contains("/pages/voice/index")) {
                String title = "日程";
                if (!TextUtils.isEmpty(scheduleTitle)) {
                    title = scheduleTitle.trim();
                }
                String prologue = "妞妞提醒您，日程 " + title + " 已经到您指定的提醒时间了哦";
                return "hemera_route:/pages/voice/index?prologueContent=" + prologue;
            }
            // The id is appended only when positive, using & if the route already has a query,
            // otherwise ?. A route of only spaces passes the empty check and trims to "", which
            // gives "hemera_route:?hemeraScheduleId=42".
            String routeWithId = scheduleId > 0 ? route + (route.contains("?") ? "&" : "?") + "hemeraScheduleId=" + scheduleId : route;
            return "hemera_route:" + routeWithId;
        }
        if (scheduleId > 0) {
            return "schedule_id:" + scheduleId;
        }
        // An empty result means nothing is saved and no extras are added in
        // openHostAppFromReminder.
        return "";
    }
}
