/*
 * Reads and writes the reminder sound settings (ringtone mode, sound channel, custom short and
 * long sound URIs, and the custom long-sound play style) as strings in a Preferences DataStore
 * from RemindPreferencesDataStore, behind one lazily created shared instance. Getters block until
 * the DataStore emits its current snapshot, then parse the stored enum name, falling back to a
 * fixed default when the value is absent, empty or not a valid constant. Setters turn null into a
 * default, store the enum's name and block until the update finishes. The Completable variants
 * wrap those blocking setters so the write happens only on subscription.
 */
package cn.zenvirex.dailyschedule.schedulelib.preferences;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.rxjava3.RxDataStore;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RingtoneMode;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSoundHelper;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

public final class RemindPreferencesStore {

    public static final String DATA_STORE_NAME = "remind_preferences";

    /**
     * Volatile so the double-checked locking in get publishes a fully constructed instance to
     * other threads.
     */
    private static volatile RemindPreferencesStore instance;

    private final RxDataStore<Preferences> dataStore;

    private RemindPreferencesStore(Context context) {
        dataStore = RemindPreferencesDataStore.get(context);
    }

    /**
     * Only the first call constructs the store, so only the context passed on that call reaches
     * RemindPreferencesDataStore.get and later contexts are ignored.
     */
    public static RemindPreferencesStore get(Context context) {
        if (instance == null) {
            synchronized (RemindPreferencesStore.class) {
                if (instance == null) {
                    instance = new RemindPreferencesStore(context);
                }
            }
        }
        return instance;
    }

    public RingtoneMode getRingtoneModeSync() {
        // blockingFirst holds the calling thread until the first emitted snapshot arrives, and
        // this happens on every read because nothing is cached here.
        return parseRingtoneMode(
                dataStore.data().blockingFirst().get(RemindPreferences.RINGTONE_MODE));
    }

    public RemindSoundChannel getSoundChannelSync() {
        return parseSoundChannel(
                dataStore.data().blockingFirst().get(RemindPreferences.SOUND_CHANNEL));
    }

    public void setRingtoneModeSync(@Nullable RingtoneMode mode) {
        final RingtoneMode safeMode = normalizeRingtoneMode(mode);
        // blockingGet waits for the update to be committed, so a getter called after this setter
        // returns reads the new value.
        dataStore.updateDataAsync(prefsIn -> {
            MutablePreferences mutablePreferences = prefsIn.toMutablePreferences();
            mutablePreferences.set(RemindPreferences.RINGTONE_MODE, safeMode.name());
            return Single.just(mutablePreferences);
        }).blockingGet();
    }

    public Completable setRingtoneMode(@Nullable RingtoneMode mode) {
        // fromAction defers the blocking write until subscription, and it runs on whatever
        // scheduler the subscriber picks.
        return Completable.fromAction(() -> setRingtoneModeSync(mode));
    }

    public void setSoundChannelSync(@Nullable RemindSoundChannel channel) {
        final RemindSoundChannel safeChannel = RemindSoundHelper.normalizeNullable(channel);
        dataStore.updateDataAsync(prefsIn -> {
            MutablePreferences mutablePreferences = prefsIn.toMutablePreferences();
            mutablePreferences.set(RemindPreferences.SOUND_CHANNEL, safeChannel.name());
            return Single.just(mutablePreferences);
        }).blockingGet();
    }

    public Completable setSoundChannel(@Nullable RemindSoundChannel channel) {
        return Completable.fromAction(() -> setSoundChannelSync(channel));
    }

    /**
     * Returns null when no URI is stored or the stored string is empty.
     */
    public Uri getCustomShortSoundUriSync() {
        return parseOptionalUri(
                dataStore.data().blockingFirst().get(RemindPreferences.CUSTOM_SHORT_SOUND_URI));
    }

    public Uri getCustomLongSoundUriSync() {
        return parseOptionalUri(
                dataStore.data().blockingFirst().get(RemindPreferences.CUSTOM_LONG_SOUND_URI));
    }

    public void setCustomShortSoundUriSync(@Nullable Uri uri) {
        persistOptionalUri(RemindPreferences.CUSTOM_SHORT_SOUND_URI, uri);
    }

    public void setCustomLongSoundUriSync(@Nullable Uri uri) {
        persistOptionalUri(RemindPreferences.CUSTOM_LONG_SOUND_URI, uri);
    }

    /**
     * CUSTOM 长音专用，和 RingtoneMode 无关。
     */
    public CustomLongPlayStyle getCustomLongPlayStyleSync() {
        return parseCustomLongPlayStyle(
                dataStore.data().blockingFirst().get(RemindPreferences.CUSTOM_LONG_PLAY_STYLE));
    }

    public void setCustomLongPlayStyleSync(@Nullable CustomLongPlayStyle style) {
        final CustomLongPlayStyle safe = normalizeCustomLongPlayStyle(style);
        dataStore.updateDataAsync(prefsIn -> {
            MutablePreferences mutablePreferences = prefsIn.toMutablePreferences();
            mutablePreferences.set(RemindPreferences.CUSTOM_LONG_PLAY_STYLE, safe.name());
            return Single.just(mutablePreferences);
        }).blockingGet();
    }

    public Completable setCustomLongPlayStyle(@Nullable CustomLongPlayStyle style) {
        return Completable.fromAction(() -> setCustomLongPlayStyleSync(style));
    }

    /**
     * A null URI removes the key instead of writing an empty string, so the getters read it back
     * as null.
     */
    private void persistOptionalUri(Preferences.Key<String> key, @Nullable Uri uri) {
        dataStore.updateDataAsync(prefsIn -> {
            MutablePreferences mutablePreferences = prefsIn.toMutablePreferences();
            if (uri == null) {
                mutablePreferences.remove(key);
            } else {
                mutablePreferences.set(key, uri.toString());
            }
            return Single.just(mutablePreferences);
        }).blockingGet();
    }

    @Nullable
    private static Uri parseOptionalUri(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        return Uri.parse(raw);
    }

    /**
     * A stored name that is not a constant, such as "FOO", makes valueOf throw
     * IllegalArgumentException, and the method returns LOOP. An empty or missing value also gives
     * LOOP.
     */
    private static CustomLongPlayStyle parseCustomLongPlayStyle(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return CustomLongPlayStyle.LOOP;
        }
        try {
            return CustomLongPlayStyle.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return CustomLongPlayStyle.LOOP;
        }
    }

    private static CustomLongPlayStyle normalizeCustomLongPlayStyle(@Nullable CustomLongPlayStyle style) {
        return style == null ? CustomLongPlayStyle.LOOP : style;
    }

    /**
     * Uses the same fallback pattern as the play style, but the default here is SYSTEM, which
     * matches what normalizeRingtoneMode writes for a null mode.
     */
    private static RingtoneMode parseRingtoneMode(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return RingtoneMode.SYSTEM;
        }
        try {
            return RingtoneMode.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return RingtoneMode.SYSTEM;
        }
    }

    private static RingtoneMode normalizeRingtoneMode(@Nullable RingtoneMode mode) {
        return mode == null ? RingtoneMode.SYSTEM : mode;
    }

    /**
     * Missing, empty or unknown names fall back to NOTIFICATION, and the setter's null handling is
     * left to RemindSoundHelper.normalizeNullable.
     */
    private static RemindSoundChannel parseSoundChannel(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return RemindSoundChannel.NOTIFICATION;
        }
        try {
            return RemindSoundChannel.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return RemindSoundChannel.NOTIFICATION;
        }
    }
}
