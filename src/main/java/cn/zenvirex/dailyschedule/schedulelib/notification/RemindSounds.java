/*
 * Holds the app-supplied sound config that the notification code reads for default sounds; install
 * must run before any require call.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification;

import androidx.annotation.NonNull;

/**
 * 日程库音频配置入口。上层 App 在 {@code Application.onCreate()} 中调用
 * {@link #install(RemindSoundConfig)} 注入后，库内音频回退逻辑通过此处获取 URI。
 */
public final class RemindSounds {

    private static volatile RemindSoundConfig config;

    private RemindSounds() {}

    public static void install(@NonNull RemindSoundConfig config) {
        RemindSounds.config = config;
    }

    @NonNull
    public static RemindSoundConfig require() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value even if install runs concurrently.
        RemindSoundConfig c = config;
        if (c == null) {
            throw new IllegalStateException(
                    "RemindSoundConfig not installed. Call RemindSounds.install() from Application.onCreate().");
        }
        return c;
    }
}
