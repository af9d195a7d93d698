/*
 * Installs a single SaniaRemindSoundConfig into RemindSounds for the process. A static flag under
 * a class lock makes only the first successful call do the work.
 */
package cn.rentavia.sania.hemera;

import android.content.Context;
import android.util.Log;

import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSounds;

/**
 * 安装 remind-core 所需的提醒音配置。
 * <p>
 * 由 {@link HemeraAppProxy} 与 {@link HemeraInitProvider} 调用；重复调用安全。
 */
public final class SaniaHemeraRuntime {

    private static final String TAG = "SaniaHemeraRuntime";

    private static volatile boolean installed;

    private SaniaHemeraRuntime() {
    }

    public static synchronized void ensureInitialized(Context context) {
        if (installed) {
            return;
        }
        // The config receives the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        RemindSounds.install(new SaniaRemindSoundConfig(appContext));
        // The flag is set only after install returns, so if install throws, the next call tries
        // again.
        installed = true;
        Log.i(TAG, "RemindSounds installed");
    }
}
