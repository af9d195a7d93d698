/*
 * Lazily creates one RxDataStore for the file named by DATA_STORE_NAME, built on the application
 * context, and hands the same instance to every caller.
 */
package cn.zenvirex.dailyschedule.schedulelib.preferences;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

/**
 * 提醒偏好 DataStore 单例（RxJava3 Preferences DataStore）。
 */
public final class RemindPreferencesDataStore {

    public static final String DATA_STORE_NAME = "remind_preferences";

    private static volatile RxDataStore<Preferences> instance;

    private RemindPreferencesDataStore() {
    }

    @NonNull
    public static RxDataStore<Preferences> get(@NonNull Context context) {
        // Double-checked locking on the volatile field keeps a second DataStore for the same file
        // from being created, which DataStore does not allow within one process.
        if (instance == null) {
            synchronized (RemindPreferencesDataStore.class) {
                if (instance == null) {
                    instance = new RxPreferenceDataStoreBuilder(context.getApplicationContext(), DATA_STORE_NAME)
                        .build();
                }
            }
        }
        return instance;
    }
}
