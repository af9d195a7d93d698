/*
 * Keeps the sync token, API base URL and delta cursor in an encrypted preferences file that
 * PeriodicSyncWorker reads on each run and updates after a successful delta sync. Each public
 * method opens the file through getPrefs and catches any Throwable, logging it, so no exception
 * reaches a caller: load reports failure as null and the writers log and return.
 */
package cn.rentavia.sania.hemera.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * sync worker 长期后台凭证存储（加密 SharedPreferences）。
 *
 * 本类用 androidx.security.crypto 的 EncryptedSharedPreferences，读写自动加解密。
 */
public final class SyncCredentialStore {

    private static final String TAG = "SyncCredentialStore";
    private static final String FILE_NAME = "hemera_sync_credentials";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_API_BASE_URL = "api_base_url";
    /**
     * Written by save and by updateClientVersion; clear removes it along with the other two keys.
     */
    private static final String KEY_CLIENT_VERSION = "client_version";

    private SyncCredentialStore() {
    }

    /**
     * 同步凭证快照，供 WorkManager syncWorker 读取。
     */
    public static final class SyncCredential {
        public final String token;
        public final String apiBaseUrl;
        /** 增量同步游标；未保存时默认为 "0"。 */
        public final String clientVersion;

        /**
         * Package-private, so snapshots are only built inside this package, in practice by load.
         */
        SyncCredential(String token, String apiBaseUrl, String clientVersion) {
            this.token = token;
            this.apiBaseUrl = apiBaseUrl;
            this.clientVersion = clientVersion;
        }
    }

    /**
     * 持久化凭证到加密 SharedPreferences。
     */
    public static void save(Context context, String token, String apiBaseUrl, String clientVersion) {
        try {
            getPrefs(context).edit()
                    .putString(KEY_TOKEN, token)
                    .putString(KEY_API_BASE_URL, apiBaseUrl)
                    .putString(KEY_CLIENT_VERSION, clientVersion)
                    .apply();
        } catch (Throwable t) {
            Log.e(TAG, "save credentials failed", t);
        }
    }

    /**
     * 读取凭证；token 或 apiBaseUrl 为 null 时返回 null（未配置，syncWorker 应跳过）。
     */
    @Nullable
    public static SyncCredential load(Context context) {
        try {
            SharedPreferences prefs = getPrefs(context);
            String token = prefs.getString(KEY_TOKEN, null);
            String apiBaseUrl = prefs.getString(KEY_API_BASE_URL, null);
            // The cursor has a default and is not required, so only a missing token or base URL
            // makes load return null.
            String clientVersion = prefs.getString(KEY_CLIENT_VERSION, "0");
            if (token == null || apiBaseUrl == null) return null;
            return new SyncCredential(token, apiBaseUrl, clientVersion);
        } catch (Throwable t) {
            Log.e(TAG, "load credentials failed", t);
            return null;
        }
    }

    /**
     * syncWorker 更新 clientVersion（增量同步成功后调用）。
     */
    public static void updateClientVersion(Context context, String clientVersion) {
        try {
            getPrefs(context).edit().putString(KEY_CLIENT_VERSION, clientVersion).apply();
        } catch (Throwable t) {
            Log.e(TAG, "update client version failed", t);
        }
    }

    /**
     * 清空加密凭证。
     */
    public static void clear(Context context) {
        try {
            // Empties the whole file, so a later load returns null and the worker skips its runs
            // until save is called again.
            getPrefs(context).edit().clear().apply();
        } catch (Throwable t) {
            Log.e(TAG, "clear credentials failed", t);
        }
    }

    private static SharedPreferences getPrefs(Context context) throws Exception {
        // The master key and encrypted wrapper are rebuilt on every call, both from the
        // application context; any error thrown here is caught by the calling public method.
        MasterKey masterKey = new MasterKey.Builder(context.getApplicationContext())
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context.getApplicationContext(),
                FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}
