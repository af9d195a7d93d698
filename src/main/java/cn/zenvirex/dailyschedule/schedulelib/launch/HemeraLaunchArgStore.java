/*
 * Holds at most one pending launch argument in private SharedPreferences. savePending overwrites
 * any earlier value and ignores null or empty input. consume returns the value and removes it, so
 * a second call returns null. Both write with apply(), which updates the in-memory copy at once,
 * so a consume right after savePending in the same process sees the new value.
 */
package cn.zenvirex.dailyschedule.schedulelib.launch;

import android.content.Context;
import android.content.SharedPreferences;

public final class HemeraLaunchArgStore {
    private static final String PREF_NAME = "hemera_launch_args_v1";
    private static final String KEY_PENDING_RAW = "pending_raw";

    private HemeraLaunchArgStore() {
    }

    public static void savePending(Context context, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_PENDING_RAW, raw).apply();
    }

    /**
     * 读取并清空待处理的启动参数，避免重复消费。
     */
    public static String consume(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String raw = sp.getString(KEY_PENDING_RAW, null);
        if (raw != null) {
            sp.edit().remove(KEY_PENDING_RAW).apply();
        }
        return raw;
    }
}
