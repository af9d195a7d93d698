/*
 * Keeps all priority profiles as one JSON array string under a single DataStore key and offers
 * blocking read, lookup, upsert and delete on it. Every operation reads the whole list. Every
 * write re-sorts the list by priority, rewrites the whole string and waits for the update to
 * finish. resolveForScheduleSync seeds the defaults into an empty list before choosing a profile.
 */
package cn.zenvirex.dailyschedule.schedulelib.preferences;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.rxjava3.RxDataStore;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 按优先级的提醒风格列表（整体存为单个 JSON 数组字符串）。
 *
 * <p>同步读写：{@link #ensureDefaultsSync()} / {@link #listAllSync()} 等，均为阻塞调用。
 */
public final class PriorityRemindProfileStore {

    private static volatile PriorityRemindProfileStore instance;

    private final RxDataStore<Preferences> dataStore;

    private PriorityRemindProfileStore(@NonNull Context context) {
        dataStore = RemindPreferencesDataStore.get(context);
    }

    /**
     * Creates one process-wide instance; only the first caller's context is used, and it goes on
     * to the DataStore, which keeps the application context.
     */
    @NonNull
    public static PriorityRemindProfileStore get(@NonNull Context context) {
        if (instance == null) {
            synchronized (PriorityRemindProfileStore.class) {
                if (instance == null) {
                    instance = new PriorityRemindProfileStore(context);
                }
            }
        }
        return instance;
    }

    public void ensureDefaultsSync() {
        // An unparseable stored value also reads as empty here, so it gets overwritten with the
        // three seed profiles.
        if (listAllSync().isEmpty()) {
            for (PriorityRemindProfile profile : PriorityRemindProfile.seedDefaults()) {
                upsertSync(profile);
            }
        }
    }

    @NonNull
    public List<PriorityRemindProfile> listAllSync() {
        // Blocks until the DataStore emits its current preferences. A single malformed entry
        // discards the whole list, and the result is sorted by ascending priority.
        Preferences prefs = dataStore.data().blockingFirst();
        String raw = prefs.get(RemindPreferences.PRIORITY_PROFILES_JSON);
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<>();
        }
        List<PriorityRemindProfile> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                list.add(PriorityRemindProfile.fromJson(arr.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
            return new ArrayList<>();
        }
        list.sort(Comparator.comparingInt(p -> p.priority));
        return list;
    }

    @Nullable
    public PriorityRemindProfile findByPrioritySync(int priority) {
        for (PriorityRemindProfile profile : listAllSync()) {
            if (profile.priority == priority) {
                return profile;
            }
        }
        return null;
    }

    /**
     * @param schedulePriority 日程优先级（可空 → 按 0）
     */
    @NonNull
    public PriorityRemindProfile resolveForScheduleSync(@Nullable Integer schedulePriority) {
        ensureDefaultsSync();
        // Null is treated as 0. A priority with no profile, such as 2 among the seeds 0, 1 and 3,
        // falls back to profile 0; if profile 0 was deleted too, an unsaved defaultFor(0) is
        // returned.
        int target = schedulePriority != null ? schedulePriority : 0;
        PriorityRemindProfile hit = findByPrioritySync(target);
        if (hit != null) {
            return hit;
        }
        hit = findByPrioritySync(0);
        if (hit != null) {
            return hit;
        }
        return PriorityRemindProfile.defaultFor(0);
    }

    /**
     * Replaces only the first profile with the same priority, or appends the profile if none
     * matches; synchronized so the read-modify-write runs one at a time with deleteByPrioritySync
     * on this instance.
     */
    public synchronized void upsertSync(@NonNull PriorityRemindProfile profile) {
        List<PriorityRemindProfile> all = new ArrayList<>(listAllSync());
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).priority == profile.priority) {
                all.set(i, profile);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            all.add(profile);
        }
        saveAllSync(all);
    }

    /**
     * Removes every profile with that priority, not just the first.
     */
    public synchronized void deleteByPrioritySync(int priority) {
        List<PriorityRemindProfile> all = new ArrayList<>(listAllSync());
        all.removeIf(p -> p.priority == priority);
        saveAllSync(all);
    }

    /**
     * Sorts the caller's list in place, skips any profile whose toJson throws, and blocks until
     * DataStore has committed the new string.
     */
    private void saveAllSync(@NonNull List<PriorityRemindProfile> profiles) {
        profiles.sort(Comparator.comparingInt(p -> p.priority));
        JSONArray arr = new JSONArray();
        for (PriorityRemindProfile p : profiles) {
            try {
                arr.put(p.toJson());
            } catch (JSONException ignored) {
                // skip invalid profile
            }
        }
        String json = arr.toString();
        dataStore.updateDataAsync(prefs -> {
                MutablePreferences mutable = prefs.toMutablePreferences();
                mutable.set(RemindPreferences.PRIORITY_PROFILES_JSON, json);
                return Single.just(mutable);
            })
            .blockingGet();
    }
}
