/*
 * This content provider exists only for its onCreate, which installs the reminder sound runtime
 * when the provider is created in the process. It serves no data: delete and update return 0, and
 * getType, insert and query return null.
 */
package cn.rentavia.sania.hemera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 在 Application 启动前安装 remind-core 运行时。
 */
public final class HemeraInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // getContext() is null if the provider has no context, so the install is skipped rather
        // than failing with a NullPointerException.
        if (getContext() != null) {
            SaniaHemeraRuntime.ensureInitialized(getContext());
        }
        // Returning true reports the provider as loaded even when the install was skipped.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
