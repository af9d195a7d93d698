/*
 * Holds a fixed table of built-in reminder sounds, each tied to a label string, a raw resource and
 * a short or long kind, and maps stored sound values onto these entries. Built-in sounds are
 * addressed by android.resource URIs built from the resource type and entry name. Any value with
 * the content scheme is treated as a user-picked file and passed through. normalizeStoredUri
 * rewrites recognised and legacy values to the current raw URI, and resolveTitle chooses a display
 * title for any URI, querying the content provider for picked files.
 */
package cn.rentavia.sania.hemera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * 提醒铃声目录。
 * <p>
 * 自定义文件为 {@code content://} URI。
 */
public final class SaniaRemindSoundCatalog {

    public enum SoundKind {
        SHORT, LONG
    }

    /**
     * One catalog row. Its key equals the raw resource's entry name, which findByUri relies on
     * when it matches by the last path segment.
     */
    public static final class Entry {
        public final String key;
        public final int labelRes;
        public final int rawRes;
        public final SoundKind kind;
        /** 时长（秒）。 */
        public final int durationSeconds;

        Entry(String key, int labelRes, int rawRes, SoundKind kind, int durationSeconds) {
            this.key = key;
            this.labelRes = labelRes;
            this.rawRes = rawRes;
            this.kind = kind;
            this.durationSeconds = durationSeconds;
        }

        /**
         * Builds the URI from the given context on each call; nothing is cached.
         */
        public Uri uri(Context context) {
            return rawUri(context, rawRes);
        }

        public String label(Context context) {
            return context.getString(labelRes);
        }
    }

    /**
     * Lookups scan in this order and return the first match. entries() keeps this order, giving
     * five SHORT and two LONG sounds.
     */
    private static final Entry[] ENTRIES = {
            new Entry("remind_short_qingkuai", R.string.sound_short_qingkuai,
                    R.raw.remind_short_qingkuai, SoundKind.SHORT, 8),
            new Entry("remind_short_jicu", R.string.sound_short_jicu,
                    R.raw.remind_short_jicu, SoundKind.SHORT, 8),
            new Entry("remind_short_youyang", R.string.sound_short_youyang,
                    R.raw.remind_short_youyang, SoundKind.SHORT, 28),
            new Entry("remind_short_shuhuan", R.string.sound_short_shuhuan,
                    R.raw.remind_short_shuhuan, SoundKind.SHORT, 7),
            new Entry("remind_voice_future", R.string.sound_voice_future,
                    R.raw.remind_voice_future, SoundKind.SHORT, 10),
            new Entry("remind_long_classic", R.string.sound_long_classic,
                    R.raw.remind_long_classic, SoundKind.LONG, 2),
            new Entry("remind_long_alarm", R.string.sound_long_alarm,
                    R.raw.remind_long_alarm, SoundKind.LONG, 8),
    };

    /** 旧版目录 id，迁移为默认短铃声。 */
    private static final String[] LEGACY_SHORT_KEYS = {
            "remind_short_classic",
            "remind_short_chime",
    };

    private SaniaRemindSoundCatalog() {
    }

    public static List<Entry> entries(SoundKind kind) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            if (entry.kind == kind) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Exact, case-sensitive match; a null or unknown key gives null.
     */
    public static Entry findByKey(String key) {
        for (Entry entry : ENTRIES) {
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Throws only if the table no longer contains this key, so callers can rely on a non-null
     * entry.
     */
    public static Entry defaultShort() {
        Entry entry = findByKey("remind_short_qingkuai");
        if (entry == null) {
            throw new IllegalStateException("default short sound missing");
        }
        return entry;
    }

    public static Entry defaultVoice() {
        Entry entry = findByKey("remind_voice_future");
        if (entry == null) {
            throw new IllegalStateException("default voice sound missing");
        }
        return entry;
    }

    public static Entry defaultLong() {
        Entry entry = findByKey("remind_long_classic");
        if (entry == null) {
            throw new IllegalStateException("default long sound missing");
        }
        return entry;
    }

    public static Uri rawUri(Context context, int resId) {
        Resources resources = context.getResources();
        String packageName = context.getApplicationContext().getPackageName();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(packageName)
                .appendPath(resources.getResourceTypeName(resId))
                .appendPath(resources.getResourceEntryName(resId))
                .build();
    }

    public static boolean matchesRawResource(Context context, Uri uri, int resId) {
        // Uses exact Uri equality, so the same resource under the library's or the Context's
        // package authority does not match here. findByUri then falls back to the name.
        return rawUri(context, resId).equals(uri);
    }

    public static boolean isAppResourceUri(Context context, Uri uri) {
        // Only the android.resource scheme qualifies; content, file and scheme-less values return
        // false.
        if (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            return false;
        }
        String authority = uri.getAuthority();
        if (authority == null) {
            return false;
        }
        // 接受应用包名、Context 包名与本库包名
        return authority.equals(context.getApplicationContext().getPackageName())
                || authority.equals(context.getPackageName())
                || authority.equals("cn.rentavia.sania.hemera");
    }

    public static boolean isCustomContentUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * Matches first by the exact rebuilt URI, then by the last path segment against entry keys. So
     * a raw URI under any accepted authority still resolves to its entry.
     */
    public static Entry findByUri(Context context, Uri uri) {
        if (uri == null || !isAppResourceUri(context, uri)) {
            return null;
        }
        for (Entry entry : ENTRIES) {
            if (matchesRawResource(context, uri, entry.rawRes)) {
                return entry;
            }
        }
        String entryName = resourceEntryName(uri);
        if (entryName != null) {
            for (Entry entry : ENTRIES) {
                if (entry.key.equals(entryName)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** 将旧 URI / 旧 key 归一为目录内 raw URI；空值返回 null，无法识别时原样返回。 */
    public static String normalizeStoredUri(Context context, String stored) {
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(stored);
        if (isCustomContentUri(uri)) {
            // Content URIs are returned unchanged without any check on the file behind them.
            return stored;
        }
        Entry entry = findByUri(context, uri);
        if (entry != null) {
            return entry.uri(context).toString();
        }
        // The legacy check ignores scheme and authority. Any value whose last segment is
        // remind_short_classic or remind_short_chime, even a bare key, maps to the default short
        // URI. A bare current key such as remind_long_alarm has no scheme, fails findByUri and
        // comes back unchanged.
        String entryName = resourceEntryName(uri);
        if (entryName != null) {
            for (String legacyKey : LEGACY_SHORT_KEYS) {
                if (legacyKey.equals(entryName)) {
                    return defaultShort().uri(context).toString();
                }
            }
        }
        return stored;
    }

    /**
     * For example, raw/remind_long_alarm gives remind_long_alarm. The result is null when the URI
     * has no path.
     */
    private static String resourceEntryName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.isEmpty()) {
            return null;
        }
        return segments.get(segments.size() - 1);
    }

    /**
     * Tries in order: a null URI gives the system-default label, a catalog entry gives its label,
     * and a content URI gives the provider's display name, then its last segment, then the
     * custom-file label. Any other URI gets the default sound label for the kind, and a kind other
     * than SHORT, including null, uses the long default.
     */
    public static String resolveTitle(Context context, Uri uri, SoundKind kind) {
        if (uri == null) {
            return context.getString(R.string.sound_system_default);
        }
        Entry entry = findByUri(context, uri);
        if (entry != null) {
            return entry.label(context);
        }
        if (isCustomContentUri(uri)) {
            String display = queryContentDisplayName(context, uri);
            if (display != null && !display.isEmpty()) {
                return display;
            }
            String last = uri.getLastPathSegment();
            if (last != null && !last.isEmpty()) {
                return last;
            }
            return context.getString(R.string.sound_custom_file);
        }
        // 目录内置命中失败时回退默认铃声文案
        return (kind == SoundKind.SHORT ? defaultShort() : defaultLong()).label(context);
    }

    private static String queryContentDisplayName(Context context, Uri uri) {
        // Any exception, an empty result or a missing column yields null so that resolveTitle
        // falls back. The cursor is closed in finally even when reading it throws.
        try {
            Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.DISPLAY_NAME},
                    null,
                    null,
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            return cursor.getString(nameIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
