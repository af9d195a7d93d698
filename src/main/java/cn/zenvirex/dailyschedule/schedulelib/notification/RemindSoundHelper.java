/*
 * Chooses and checks reminder audio and maps sound channels to Android audio settings. Playback
 * URIs are resolved in order: a readable override, then a readable custom URI from
 * RemindPreferencesStore, then the default from the RemindSounds config, which must be installed
 * first or an IllegalStateException is thrown. isReadableAudioUri opens each candidate to test it
 * and is used at every step. normalizePlaybackUri repairs android.resource URIs that point at a
 * package name that no longer matches, and bindMediaPlayerDataSource feeds the chosen URI to a
 * MediaPlayer.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfile;
import cn.zenvirex.dailyschedule.schedulelib.preferences.RemindPreferencesStore;

import java.io.IOException;
import java.util.List;

public final class RemindSoundHelper {

    /**
     * 为 null 时按系统通知通道处理。
     */
    public static RemindSoundChannel normalizeNullable(RemindSoundChannel stored) {
        // A stored null is treated as the system notification channel.
        return stored != null ? stored : RemindSoundChannel.NOTIFICATION;
    }

    private static final String CHANNEL_ID_CONTENT = "reminder_content_channel_v1";
    private static final String CHANNEL_NAME_CONTENT = "日程提醒";

    private RemindSoundHelper() {}

    public static String contentChannelId() {
        return CHANNEL_ID_CONTENT;
    }

    public static String displayLabel(RemindSoundChannel channel) {
        // Every value other than ALARM, null included, gets the notification label.
        return channel == RemindSoundChannel.ALARM ? "闹钟声道" : "系统通知";
    }

    /**
     * 创建无声音的内容提醒通知渠道（Android 8+）。
     */
    public static void ensureContentNotificationChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The content channel is silent because reminder audio is played separately; the channel
        // only shows the card.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID_CONTENT,
                CHANNEL_NAME_CONTENT,
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
    }

    /** 无覆盖音频时的播放 Uri，即短通知音。 */
    public static Uri playbackSoundUri(Context context, RemindSoundChannel channel) {
        return playbackSoundUri(context, channel, null, null);
    }

    public static Uri playbackSoundUri(Context context, PriorityRemindProfile profile) {
        // An empty stored string counts as no override. The normalized URI may still be the
        // unreadable original, in which case the four-argument overload rejects it and falls back.
        Uri shortOverride = parseStoredUri(profile.shortSoundUri);
        Uri normalizedShort = normalizePlaybackUri(context, shortOverride);
        return playbackSoundUri(context, profile.effectiveSoundChannel(), normalizedShort, null);
    }

    /**
     * 依次使用可读的 {@code shortOverride}、{@code longOverride}，否则回退 {@link #shortNotificationSound(Context)}。
     */
    public static Uri playbackSoundUri(
            Context context,
            RemindSoundChannel channel,
            Uri shortOverride,
            Uri longOverride) {
        // Each override is used only if it can actually be opened; an unreadable one is skipped,
        // not returned.
        if (shortOverride != null && isReadableAudioUri(context, shortOverride)) {
            return shortOverride;
        }
        if (longOverride != null && isReadableAudioUri(context, longOverride)) {
            return longOverride;
        }
        return shortNotificationSound(context);
    }

    private static Uri parseStoredUri(@Nullable String uri) {
        // Empty and null both mean no stored URI.
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        return Uri.parse(uri);
    }

    /**
     * 将已失效的 {@code android.resource} 音频 Uri 映射为当前 applicationId/资源名。
     */
    private static Uri normalizePlaybackUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A URI that already opens is kept. A non-resource scheme such as content or file cannot
        // be remapped, so it is returned as is even when unreadable.
        if (isReadableAudioUri(context, uri)) {
            return uri;
        }
        if (!ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            return uri;
        }
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.isEmpty()) {
            return uri;
        }
        String entryName = segments.get(segments.size() - 1);
        String packageName = context.getApplicationContext().getPackageName();
        int resourceId = context.getResources().getIdentifier(entryName, "raw", packageName);
        if (resourceId == 0) {
            // 当前包中找不到时，再按旧包名查找同名 raw 资源。
            resourceId = context.getResources().getIdentifier(entryName, "raw", "cn.rentavia.sania.hemera");
        }
        if (resourceId == 0) {
            return uri;
        }
        // The rebuilt URI always uses the current package as its authority, even when the id was
        // found by the fallback package lookup.
        Uri normalized = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(packageName)
                .appendPath(context.getResources().getResourceTypeName(resourceId))
                .appendPath(context.getResources().getResourceEntryName(resourceId))
                .build();
        // If the rebuilt URI still cannot be opened, the original URI is returned unchanged.
        return isReadableAudioUri(context, normalized) ? normalized : uri;
    }

    /**
     * 默认回退：上层 App 通过 {@link RemindSoundConfig} 提供的短内容音。
     */
    public static Uri defaultPlaybackSoundUri(RemindSoundChannel channel) {
        // Always returns the installed config's short sound, whatever channel is given.
        return RemindSounds.require().shortNotificationSound();
    }

    /**
     * 内容提醒用短内容音：用户选定且可读的自定义短内容音优先，
     * 否则用上层 App 提供的默认资源。
     * {@link #playbackSoundUri} 未命中自定义 longOverride / shortOverride 时亦共用此链路。
     */
    public static Uri shortNotificationSound(Context context) {
        // This reads preferences synchronously on the calling thread. A custom URI that has become
        // unreadable falls through to the config default.
        Uri custom = RemindPreferencesStore.get(context).getCustomShortSoundUriSync();
        if (custom != null && isReadableAudioUri(context, custom)) {
            return custom;
        }
        return RemindSounds.require().shortNotificationSound();
    }

    /**
     * 循环铃声：用户选定且可读的自定义循环铃优先，
     * 否则用上层 App 提供的默认资源。
     */
    public static Uri longAlarmSound(Context context) {
        Uri custom = RemindPreferencesStore.get(context).getCustomLongSoundUriSync();
        if (custom != null && isReadableAudioUri(context, custom)) {
            return custom;
        }
        return RemindSounds.require().longAlarmSound();
    }

    /**
     * 判断 URI 指向的音频是否可读。
     * {@code android.resource} scheme 用 {@code openAssetFileDescriptor} 检查；
     * 其他 scheme（content://、file://）用 {@code openFileDescriptor} 实测可访问性。
     */
    public static boolean isReadableAudioUri(Context context, Uri uri) {
        // uri must be non-null. Resource URIs go through openAssetFileDescriptor, while content
        // and file URIs are tested with openFileDescriptor; either descriptor is closed at once,
        // so the check holds nothing open.
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            try {
                AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                boolean valid = afd != null;
                if (afd != null) {
                    afd.close();
                }
                return valid;
            } catch (IOException | SecurityException e) {
                return false;
            }
        }
        try {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
            boolean openable = fd != null;
            if (fd != null) {
                fd.close();
            }
            return openable;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    public static void bindMediaPlayerDataSource(Context context, MediaPlayer player, Uri uri)
            throws IOException {
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd == null) {
                throw new IOException("cannot open resource uri=" + uri);
            }
            try {
                // Offset and length are passed because a resource descriptor can cover just a
                // slice of a larger file. The finally closes the descriptor even when
                // setDataSource throws.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return;
        }
        // Every other scheme is left to MediaPlayer's own URI handling.
        player.setDataSource(context, uri);
    }

    public static boolean hasCustomShortSound(Context context) {
        // Only checks that a URI is stored, not that it is readable, so this can be true while
        // shortNotificationSound falls back to the default.
        return RemindPreferencesStore.get(context).getCustomShortSoundUriSync() != null;
    }

    public static boolean hasCustomLongSound(Context context) {
        return RemindPreferencesStore.get(context).getCustomLongSoundUriSync() != null;
    }

    public static AudioAttributes audioAttributes(RemindSoundChannel channel) {
        // Only ALARM selects alarm usage; null and every other value get notification usage.
        if (channel == RemindSoundChannel.ALARM) {
            return new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
        }
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    public static String notificationCategory(RemindSoundChannel channel) {
        return channel == RemindSoundChannel.ALARM
                ? NotificationCompat.CATEGORY_ALARM
                : NotificationCompat.CATEGORY_REMINDER;
    }
}
