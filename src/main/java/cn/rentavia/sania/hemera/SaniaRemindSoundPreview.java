/*
 * Plays one preview sound at a time through a single MediaPlayer held in a static field. play()
 * first calls stop() so any earlier preview is stopped and released. It then resolves a null uri
 * to the channel's default, configures the new player and starts it. stop() is the single place
 * that releases the player, whether the user calls it, the sound completes or setup fails. The
 * ALARM channel plays with alarm usage and every other channel with notification usage.
 */
package cn.rentavia.sania.hemera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSoundHelper;

/**
 * 铃声试听播放器。
 */
public final class SaniaRemindSoundPreview {

    private static final String TAG = "SaniaRemindSoundPreview";

    /**
     * The only player that stop() can release; null when no preview is active or after it has been
     * released.
     */
    private static MediaPlayer activePlayer;

    private SaniaRemindSoundPreview() {
    }

    /**
     * 停止当前试听播放。
     */
    public static void stop() {
        if (activePlayer == null) {
            return;
        }
        // Stop and release sit in separate try blocks, so a throw from isPlaying or stop does not
        // skip release.
        try {
            if (activePlayer.isPlaying()) {
                activePlayer.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            activePlayer.release();
        } catch (Exception ignored) {
        }
        activePlayer = null;
    }

    /**
     * 播放指定铃声资源。
     *
     * @param context 上下文
     * @param soundUri 铃声 uri，为空时使用该通道的默认铃声
     * @param channel 播放通道
     * @param looping 是否循环
     * @return 是否播放成功发起
     */
    public static boolean play(@NonNull Context context,
                               @Nullable Uri soundUri,
                               @NonNull RemindSoundChannel channel,
                               boolean looping) {
        stop();
        Context appContext = context.getApplicationContext();
        Uri target = soundUri != null ? soundUri : RemindSoundHelper.defaultPlaybackSoundUri(channel);
        try {
            MediaPlayer player = new MediaPlayer();
            // Stored at once, so the stop() below releases it when a later step fails.
            activePlayer = player;
            player.setAudioAttributes(buildAttributes(channel));
            player.setLooping(looping);
            // With looping set, MediaPlayer does not report completion at the end of the sound, so
            // a looping preview runs until stop() is called.
            player.setOnCompletionListener(mp -> stop());
            bindDataSource(appContext, player, target);
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            // Any failure while configuring, binding, preparing or starting lands here. stop()
            // then releases the half-set-up player already stored in activePlayer, and the caller
            // gets false.
            Log.e(TAG, "preview failed uri=" + target, e);
            stop();
            return false;
        }
    }

    private static void bindDataSource(@NonNull Context context,
                                       @NonNull MediaPlayer player,
                                       @NonNull Uri target) throws Exception {
        // android.resource uris are opened as an asset file descriptor and passed with their
        // offset and length, so only that slice of the file is read. Every other scheme goes
        // through setDataSource(context, uri).
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(target.getScheme())) {
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(target, "r");
            if (afd == null) {
                throw new IllegalStateException("cannot open resource uri=" + target);
            }
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            }
            return;
        }
        player.setDataSource(context, target);
    }

    @NonNull
    private static AudioAttributes buildAttributes(@NonNull RemindSoundChannel channel) {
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
}
