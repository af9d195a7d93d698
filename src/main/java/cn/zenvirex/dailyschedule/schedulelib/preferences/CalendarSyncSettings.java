/*
 * Persists calendar-sync settings in a private SharedPreferences file as two flags, a plan-sync
 * map JSON string and a calendar-ID JSON array string. Writes go through save, which always
 * replaces the flags and the map but only touches the ID array when one is given. Readers return
 * false, "{}" or null when nothing is stored.
 */
package cn.zenvirex.dailyschedule.schedulelib.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONArray;

/**
 * 简单同步设置持久化（SharedPreferences）。
 *
 * 存取：
 * - sync_to_system_enabled (Boolean)：系统日历同步开关
 * - is_vip (Boolean) VIP 标识
 * - plan_sync_map_json (String JSON 对象)
 * - sync_calendar_ids_json (String JSON 数组)：首选日历 ID
 */
public final class CalendarSyncSettings {

    private static final String PREFS_NAME = "hemera_calendar_sync_settings";
    private static final String KEY_SYNC_TO_SYSTEM_ENABLED = "sync_to_system_enabled";
    private static final String KEY_IS_VIP = "is_vip";
    private static final String KEY_PLAN_SYNC_MAP_JSON = "plan_sync_map_json";
    private static final String KEY_SYNC_CALENDAR_IDS_JSON = "sync_calendar_ids_json";

    private CalendarSyncSettings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Leaves any stored calendar IDs as they are.
     */
    public static void save(
        Context context,
        boolean systemSyncEnabled,
        boolean isVip,
        String planSyncMapJson
    ) {
        save(context, systemSyncEnabled, isVip, planSyncMapJson, null);
    }

    /**
     * @param syncCalendarIdsJson 首选日历 ID JSON 数组；{@code null} 表示保持现有 ID 不变
     */
    public static void save(
        Context context,
        boolean systemSyncEnabled,
        boolean isVip,
        String planSyncMapJson,
        String syncCalendarIdsJson
    ) {
        // A null map is stored as "{}"; apply() updates the in-memory values at once and writes to
        // disk in the background, so a read right after save already sees the new values.
        SharedPreferences.Editor editor = prefs(context).edit()
            .putBoolean(KEY_SYNC_TO_SYSTEM_ENABLED, systemSyncEnabled)
            .putBoolean(KEY_IS_VIP, isVip)
            .putString(KEY_PLAN_SYNC_MAP_JSON, planSyncMapJson != null ? planSyncMapJson : "{}");
        if (syncCalendarIdsJson != null) {
            editor.putString(KEY_SYNC_CALENDAR_IDS_JSON, syncCalendarIdsJson);
        }
        editor.apply();
    }

    public static boolean isSyncToSystemEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SYNC_TO_SYSTEM_ENABLED, false);
    }

    public static boolean isVip(Context context) {
        return prefs(context).getBoolean(KEY_IS_VIP, false);
    }

    public static String getPlanSyncMapJson(Context context) {
        String json = prefs(context).getString(KEY_PLAN_SYNC_MAP_JSON, "{}");
        return json != null ? json : "{}";
    }

    /**
     * Only the first array element counts: it is read as a string and parsed as a long, so
     * ["42","7"] and [42] both give 42. A missing key, an empty string, an empty array, an empty
     * first element or any parse failure such as ["abc"] gives null.
     */
    @Nullable
    public static Long getPreferredCalendarId(Context context) {
        String json = prefs(context).getString(KEY_SYNC_CALENDAR_IDS_JSON, "[]");
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            if (array.length() == 0) {
                return null;
            }
            String idStr = array.optString(0, "");
            if (idStr.isEmpty()) {
                return null;
            }
            return Long.parseLong(idStr);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Removes every key in this file, calendar IDs included, so later reads return their defaults.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
