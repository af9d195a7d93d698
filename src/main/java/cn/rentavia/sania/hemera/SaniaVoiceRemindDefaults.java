/*
 * Sets up the priority-1 reminder profile's sound once and keeps its stored sound uris consistent
 * on every later call. A flag in a private preferences file records that the one-time default step
 * has run. The flag is set after any profile change is saved, and also when no priority-1 profile
 * exists, so the default voice can be written only on the very first call. The profile is written
 * back only when a field actually changed.
 */
package cn.rentavia.sania.hemera;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfile;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfileStore;

/**
 * 优先级 1 提醒档的默认语音铃声初始化与已存铃声 uri 规范化。
 */
public final class SaniaVoiceRemindDefaults {

    private static final String TAG = "SaniaVoiceRemindDefaults";

    private static final String PREFS_NAME = "sania_hemera_defaults";

    private static final String KEY_VOICE_RINGTONE_MIGRATED = "voice_ringtone_migrated_v1";

    private SaniaVoiceRemindDefaults() {
    }

    /**
     * 若尚未迁移且优先级 1 档尚无铃声，写入默认语音铃声；
     * 否则规范化已存的短铃声 uri，并使长铃声与短铃声保持一致。
     *
     * @param context 应用上下文
     */
    public static void ensureVoiceDefaultRingtone(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs =
                appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean migrated = prefs.getBoolean(KEY_VOICE_RINGTONE_MIGRATED, false);

        PriorityRemindProfileStore store = PriorityRemindProfileStore.get(appContext);
        store.ensureDefaultsSync();
        PriorityRemindProfile profile = store.findByPrioritySync(1);
        if (profile == null) {
            if (!migrated) {
                prefs.edit().putBoolean(KEY_VOICE_RINGTONE_MIGRATED, true).apply();
            }
            return;
        }

        boolean changed = false;
        // The default voice goes into both the short and long uris only before the flag is set and
        // only when no short sound was chosen. Once migrated, an empty short uri stays empty.
        if (!migrated && (profile.shortSoundUri == null || profile.shortSoundUri.isEmpty())) {
            String voiceUri = SaniaRemindSoundCatalog.defaultVoice().uri(appContext).toString();
            profile.shortSoundUri = voiceUri;
            profile.longSoundUri = voiceUri;
            changed = true;
            Log.i(TAG, "applied default voice ringtone uri=" + voiceUri);
        } else if (profile.shortSoundUri != null && !profile.shortSoundUri.isEmpty()) {
            String normalizedShort =
                    SaniaRemindSoundCatalog.normalizeStoredUri(appContext, profile.shortSoundUri);
            // A null from normalizeStoredUri keeps the stored value unchanged.
            if (normalizedShort != null && !normalizedShort.equals(profile.shortSoundUri)) {
                profile.shortSoundUri = normalizedShort;
                changed = true;
            }
            // In this branch the long uri is always made equal to the short one; for example,
            // short "a" with long "b" ends up as "a" for both.
            if (profile.longSoundUri == null || profile.longSoundUri.isEmpty()
                    || !profile.longSoundUri.equals(profile.shortSoundUri)) {
                profile.longSoundUri = profile.shortSoundUri;
                changed = true;
            }
        }

        if (changed) {
            store.upsertSync(profile);
        }
        if (!migrated) {
            prefs.edit().putBoolean(KEY_VOICE_RINGTONE_MIGRATED, true).apply();
        }
    }
}
