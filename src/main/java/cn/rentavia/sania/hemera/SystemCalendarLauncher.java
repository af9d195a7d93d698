/*
 * Opens a calendar app on the device, trying to show a given event first, then a given time, then
 * just the app's start screen. open() first picks a target package. It takes the first entry of a
 * fixed priority list of calendar packages that has a launcher entry, or else an app whose
 * activities handle a calendar time-view intent. With no package found, it falls back to intents
 * that set no package, so the system chooses the handler. Every attempt goes through
 * startActivity, which adds FLAG_ACTIVITY_NEW_TASK and turns any launch exception into false, so
 * the steps chain through boolean checks.
 */
package cn.rentavia.sania.hemera;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * 唤起系统日历应用，打开事件详情或跳转到日视图。
 * 通过 PackageManager 动态发现日历应用。
 */
public final class SystemCalendarLauncher {

    private static final String TAG = "SystemCalendarLauncher";

    // 已知日历应用包名（按优先级排列）
    private static final List<String> CALENDAR_PACKAGES = Arrays.asList(
            "com.coloros.calendar",       // ColorOS / realme / OPPO
            "com.oplus.calendar",         // OxygenOS 新版
            "com.oneplus.calendar",       // OxygenOS 旧版
            "com.hihonor.calendar",        // 荣耀
            "com.huawei.calendar",        // 华为
            "com.miui.calendar",          // 小米
            "com.bbk.calendar",           // vivo / iQOO
            "com.samsung.android.calendar", // 三星
            "com.android.calendar",       // AOSP 默认
            "com.google.android.calendar" // Google Calendar
    );

    private SystemCalendarLauncher() {
    }

    /**
     * 打开系统日历，优先打开指定事件，失败则跳转到指定时间。
     *
     * @param context    Android Context
     * @param eventId    系统日历事件 ID；≤ 0 表示不指定事件
     * @param beginTime  事件开始时间戳（用于跳转日期）；≤ 0 表示不指定
     * @return true 表示成功唤起了日历应用
     */
    public static boolean open(@NonNull Context context, long eventId, long beginTime) {
        // Despite the annotation, a null context is tolerated and reported as failure.
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();

        // 动态发现日历包名
        String calendarPackage = findCalendarPackage(context, pm);
        if (calendarPackage == null) {
            Log.w(TAG, "no calendar package found");
            return tryOpenWithoutPackage(context, eventId, beginTime);
        }

        Log.i(TAG, "open calendar pkg=" + calendarPackage + " eventId=" + eventId + " beginTime=" + beginTime);

        // 优先：打开指定事件
        if (eventId > 0 && tryOpenEvent(context, calendarPackage, eventId, beginTime)) {
            return true;
        }
        // 其次：跳转到指定时间
        if (beginTime > 0 && tryOpenTime(context, calendarPackage, beginTime)) {
            return true;
        }
        // 最后：仅启动日历 App
        return tryLaunchClean(context, pm, calendarPackage);
    }

    /**
     * 动态发现系统日历应用包名。
     * 优先在已知包列表中查找，否则通过 ACTION_VIEW + TIME 查询所有可处理应用。
     */
    private static String findCalendarPackage(@NonNull Context context,
                                              @NonNull PackageManager pm) {
        // 1. 已知包列表
        for (String pkg : CALENDAR_PACKAGES) {
            // A non-null launch intent means the package is installed and has a launcher activity.
            if (pm.getLaunchIntentForPackage(pkg) != null) {
                return pkg;
            }
        }
        // 2. 通过 Intent 查询
        return discoverCalendarPackage(context, pm);
    }

    /**
     * 通过 Intent 解析发现系统日历应用。
     * 发送一个通用的日历时间视图 Intent，找到能处理它的非本应用 Activity。
     */
    private static String discoverCalendarPackage(@NonNull Context context,
                                                  @NonNull PackageManager pm) {
        String myPkg = context.getPackageName();
        try {
            // This is the same time-view uri that tryOpenTime launches; here it is only used to
            // ask which activities handle it.
            Uri uri = ContentUris.appendId(
                    CalendarContract.CONTENT_URI.buildUpon().appendPath("time"),
                    System.currentTimeMillis()
            ).build();
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            List<ResolveInfo> handlers = pm.queryIntentActivities(intent, 0);
            if (handlers == null) return null;

            // 优先选可启动且非本应用的
            for (ResolveInfo ri : handlers) {
                if (ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
                String pkg = ri.activityInfo.packageName;
                if (myPkg.equals(pkg)) continue;
                if (pm.getLaunchIntentForPackage(pkg) == null) continue;
                Log.i(TAG, "discovered calendar pkg=" + pkg);
                return pkg;
            }
            // 兜底：返回第一个非本应用的
            for (ResolveInfo ri : handlers) {
                if (ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
                String pkg = ri.activityInfo.packageName;
                if (!myPkg.equals(pkg)) {
                    Log.i(TAG, "discovered calendar handler pkg=" + pkg);
                    return pkg;
                }
            }
        } catch (Exception e) {
            // Any query failure is logged and treated as if no package were found.
            Log.w(TAG, "discoverCalendarPackage failed", e);
        }
        return null;
    }

    /** 找不到日历应用包时，尝试不指定包名的通用 Intent */
    private static boolean tryOpenWithoutPackage(@NonNull Context context,
                                                  long eventId, long beginTime) {
        try {
            // Without a package, the event and time intents go to whatever the system resolves.
            // The plain app launch is not tried here because it needs a package name.
            if (eventId > 0) {
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                if (beginTime > 0) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
                    // The end time is one hour after the start; a beginTime of 1000 gives 3601000.
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, beginTime + 3600_000L);
                }
                if (startActivity(context, intent)) return true;
            }
            // 通用：仅跳转到指定时间
            if (beginTime > 0) {
                if (tryOpenTime(context, null, beginTime)) return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "tryOpenWithoutPackage failed", e);
        }
        return false;
    }

    private static boolean tryOpenEvent(@NonNull Context context,
                                        @Nullable String calendarPackage,
                                        long eventId,
                                        long beginTime) {
        try {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            if (calendarPackage != null) intent.setPackage(calendarPackage);
            if (beginTime > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
                // 60 * 60 * 1000 = 3600000 ms, the same one-hour window used by the path without a
                // package.
                long endTime = beginTime + (60 * 60 * 1000);
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            }
            return startActivity(context, intent);
        } catch (Exception e) {
            Log.w(TAG, "tryOpenEvent failed", e);
            return false;
        }
    }

    private static boolean tryOpenTime(@NonNull Context context,
                                       @Nullable String calendarPackage,
                                       long timeMillis) {
        try {
            // 方案1: 使用 CONTENT_URI.buildUpon().appendPath() 构造 time URI
            Uri uri = ContentUris.appendId(
                    CalendarContract.CONTENT_URI.buildUpon().appendPath("time"), timeMillis
            ).build();
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            if (calendarPackage != null) intent.setPackage(calendarPackage);
            // Only when the first uri fails to start is the second form tried. It carries the time
            // as a plain string path segment and keeps the same package restriction.
            if (startActivity(context, intent)) return true;

            // 方案2: 以字符串路径段拼接时间构造 time URI
            Uri uri2 = CalendarContract.CONTENT_URI.buildUpon()
                    .appendPath("time")
                    .appendPath(String.valueOf(timeMillis))
                    .build();
            Intent intent2 = new Intent(Intent.ACTION_VIEW).setData(uri2);
            if (calendarPackage != null) intent2.setPackage(calendarPackage);
            return startActivity(context, intent2);
        } catch (Exception e) {
            Log.w(TAG, "tryOpenTime failed", e);
        }
        return false;
    }

    private static boolean tryLaunchClean(@NonNull Context context,
                                          @NonNull PackageManager pm,
                                          @NonNull String calendarPackage) {
        // Null when the package has no launcher activity or is no longer installed, which makes
        // this last step fail.
        Intent intent = pm.getLaunchIntentForPackage(calendarPackage);
        if (intent == null) return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startActivity(context, intent);
    }

    private static boolean startActivity(@NonNull Context context,
                                         @NonNull Intent intent) {
        try {
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context without this flag throws. True only means startActivity returned without an
            // exception.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startActivity not found", e);
            return false;
        } catch (Exception e) {
            Log.w(TAG, "startActivity failed", e);
            return false;
        }
    }
}
