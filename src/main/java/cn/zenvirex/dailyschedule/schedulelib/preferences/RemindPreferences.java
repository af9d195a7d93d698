/*
 * Declares the string-typed keys used in the reminder preferences DataStore, each stored under the
 * literal name given, so renaming one leaves data saved under the old name unread. The profile
 * list lives under priority_profiles_json_v1 as one JSON array string, which
 * PriorityRemindProfileStore reads and rewrites whole.
 */
package cn.zenvirex.dailyschedule.schedulelib.preferences;

import androidx.annotation.NonNull;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

/**
 * 提醒相关偏好 key。
 */
public final class RemindPreferences {

    /**
     * Cannot be instantiated; only the static keys are used.
     */
    private RemindPreferences() {
    }

    /** 旧全局铃声类型（已废弃） */
    @Deprecated
    @NonNull
    public static final Preferences.Key<String> RINGTONE_MODE =
        PreferencesKeys.stringKey("ringtone_mode");

    /** 提醒声道（{@code RemindSoundChannel#name()}） */
    @NonNull
    public static final Preferences.Key<String> SOUND_CHANNEL =
        PreferencesKeys.stringKey("sound_channel");

    /** 自定义短铃声 URI 字符串 */
    @NonNull
    public static final Preferences.Key<String> CUSTOM_SHORT_SOUND_URI =
        PreferencesKeys.stringKey("custom_short_sound_uri");

    /** 自定义铃声 URI 字符串 */
    @NonNull
    public static final Preferences.Key<String> CUSTOM_LONG_SOUND_URI =
        PreferencesKeys.stringKey("custom_long_sound_uri");

    /** 铃声播放方式 */
    @NonNull
    public static final Preferences.Key<String> CUSTOM_LONG_PLAY_STYLE =
        PreferencesKeys.stringKey("custom_long_play_style");

    /** 按优先级的提醒风格列表（JSON 数组） */
    @NonNull
    public static final Preferences.Key<String> PRIORITY_PROFILES_JSON =
        PreferencesKeys.stringKey("priority_profiles_json_v1");
}
