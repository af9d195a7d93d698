/*
 * Plays a reminder sound from a foreground service and keeps a notification up while the sound
 * plays. Callers start it through the static startWithProfile overloads, which pack a profile's
 * sound channel, play style, notification style, sound URIs, routes and ids into intent extras.
 * onStartCommand reads these back through resolvePlaybackConfig into the active* fields, which
 * buildForegroundNotification and playRingtone then use. The stop action, the content-card
 * notification's tap and dismiss intents, completion of a non-looping sound, failure of every
 * playback attempt and a foreground timeout all reach stopRingtoneAndFinish, which releases the
 * player and ends the service.
 */
package cn.zenvirex.dailyschedule.schedulelib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.foreground.style.ForegroundServiceStyleRegistry;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotificationChannels;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindNotifications;
import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSoundHelper;
import cn.zenvirex.dailyschedule.schedulelib.notification.ScheduleNotificationContent;
import cn.zenvirex.dailyschedule.schedulelib.notification.style.NotificationStyleParams;
import cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfile;
import cn.zenvirex.dailyschedule.schedulelib.preferences.RemindPreferencesStore;
import cn.zenvirex.dailyschedule.schedulelib.receiver.PhoneCallAnswerReceiver;
import cn.zenvirex.dailyschedule.schedulelib.receiver.PhoneCallStopReceiver;
import cn.zenvirex.dailyschedule.schedulelib.receiver.RingtoneStopReceiver;

public class RingtoneService extends Service {

    private static final String TAG = "RingtoneService";
    /** 前台服务通知 ID */
    private static final int NOTIFICATION_ID = 2001;
    /**
     * Fixed request code for the content-card stop PendingIntent, so each new start replaces the
     * earlier one through FLAG_UPDATE_CURRENT instead of creating another.
     */
    private static final int RINGTONE_STOP_REQUEST_CODE = 100;
    /** 电话通知停止 PendingIntent requestCode 基础值（与 remindId 组合避免重复） */
    private static final int PHONE_DECLINE_REQUEST_BASE = 200;
    /** 电话通知接听 PendingIntent requestCode 基础值 */
    private static final int PHONE_ANSWER_REQUEST_BASE = 201;

    /**
     * These keys are written by startWithProfile and read back in resolvePlaybackConfig and
     * repostContentNotificationIfNeeded; enum-valued extras carry the constant's name() and are
     * parsed back with valueOf.
     */
    public static final String EXTRA_SCHEDULE_ID = "extra_schedule_id";
    public static final String EXTRA_CALLBACK_ROUTE = "extra_callback_route";
    /**
     * This class never reads the two deprecated keys directly; the deprecated overload turns title
     * and text into a ScheduleNotificationContent instead.
     */
    @Deprecated
    public static final String EXTRA_CONTENT_TITLE = "extra_content_title";
    @Deprecated
    public static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    public static final String EXTRA_REMIND_ID = "extra_remind_id";
    public static final String EXTRA_NOTIFICATION_STYLE = "extra_notification_style";
    public static final String EXTRA_SOUND_CHANNEL = "extra_sound_channel";
    public static final String EXTRA_PLAY_STYLE = "extra_play_style";
    public static final String EXTRA_SHORT_SOUND_URI = "extra_short_sound_uri";
    public static final String EXTRA_LONG_SOUND_URI = "extra_long_sound_uri";
    public static final String EXTRA_NOTIFICATION_ROUTE = "extra_notification_route";
    /**
     * An intent with this action makes onStartCommand stop the sound and finish instead of
     * starting playback.
     */
    public static final String ACTION_STOP = "cn.zenvirex.dailyschedule.schedulelib.ACTION_STOP_RINGTONE";

    /**
     * At most one player is held; it is released before each new playback and set back to null
     * after release.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Every active* field is reset by resolvePlaybackConfig on each start command; -1 means the
     * intent carried no positive id.
     */
    private long activeScheduleId = -1;
    private long activeRemindId = -1;
    private ScheduleNotificationContent activeContent;
    private String activeCallbackRoute;
    /**
     * Non-null only when the intent carried a sound channel; playRingtone then picks the URI from
     * this profile rather than from the channel alone.
     */
    private PriorityRemindProfile activeProfile;
    private RemindSoundChannel activeSoundChannel;
    private CustomLongPlayStyle activePlayStyle;
    private NotificationStyleType activeNotificationStyle;

    /**
     * The shorter overloads pass remindId and scheduleId of -1, which the full overload leaves out
     * of the intent, no content, and LOOP play style.
     */
    public static void startWithProfile(Context context, PriorityRemindProfile profile) {
        startWithProfile(context, profile, -1, null, -1, CustomLongPlayStyle.LOOP);
    }

    public static void startWithProfile(Context context, PriorityRemindProfile profile, long remindId,
                                        ScheduleNotificationContent content) {
        startWithProfile(context, profile, remindId, content, -1, CustomLongPlayStyle.LOOP);
    }

    public static void startWithProfile(Context context, PriorityRemindProfile profile, long remindId,
                                        ScheduleNotificationContent content, long scheduleId) {
        startWithProfile(context, profile, remindId, content, scheduleId, CustomLongPlayStyle.LOOP);
    }

    /**
     * EXTRA_SOUND_CHANNEL is always set here, and that is what makes the service use the intent's
     * values instead of the stored preferences. startForegroundService obliges the service to call
     * startForeground soon, which onStartCommand does on every non-stop start.
     */
    public static void startWithProfile(Context context, PriorityRemindProfile profile, long remindId,
                                        ScheduleNotificationContent content, long scheduleId,
                                        CustomLongPlayStyle playStyle) {
        Intent intent = new Intent(context, RingtoneService.class);
        intent.putExtra(EXTRA_SOUND_CHANNEL, profile.effectiveSoundChannel().name());
        intent.putExtra(EXTRA_PLAY_STYLE, playStyle.name());
        intent.putExtra(EXTRA_NOTIFICATION_STYLE, profile.effectiveNotificationStyle().name());
        if (profile.shortSoundUri != null) {
            intent.putExtra(EXTRA_SHORT_SOUND_URI, profile.shortSoundUri);
        }
        if (profile.longSoundUri != null) {
            intent.putExtra(EXTRA_LONG_SOUND_URI, profile.longSoundUri);
        }
        if (profile.callbackRoute != null) {
            intent.putExtra(EXTRA_CALLBACK_ROUTE, profile.callbackRoute);
        }
        if (profile.notificationRoute != null) {
            intent.putExtra(EXTRA_NOTIFICATION_ROUTE, profile.notificationRoute);
        }
        // Ids of zero or below are left out, so the service reads them back as the -1 default; a
        // remindId of 0 is treated like none.
        if (scheduleId > 0) {
            intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId);
        }
        if (remindId > 0) {
            intent.putExtra(EXTRA_REMIND_ID, remindId);
        }
        if (content != null) {
            content.putToIntent(intent);
        }
        context.startForegroundService(intent);
    }

    /** @deprecated 使用 {@link #startWithProfile(Context, PriorityRemindProfile, long, ScheduleNotificationContent)} */
    @Deprecated
    public static void startWithProfile(Context context, PriorityRemindProfile profile, long remindId,
                                        String contentTitle, String contentText) {
        // Content is built only when both title and text are non-null; otherwise the reminder
        // starts with no content and no scheduleId.
        ScheduleNotificationContent content = contentTitle != null && contentText != null
                ? ScheduleNotificationContent.legacyPlainText(contentTitle, contentText)
                : null;
        startWithProfile(context, profile, remindId, content, -1, CustomLongPlayStyle.LOOP);
    }

    public static void requestStop(Context context) {
        // The stop request goes through onStartCommand; if the service was not running it is
        // created only to stop itself at once.
        context.startService(new Intent(context, RingtoneService.class).setAction(ACTION_STOP));
    }

    public static PendingIntent createStopPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, RingtoneService.class).setAction(ACTION_STOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, and FLAG_IMMUTABLE stops receivers from changing the intent.
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop check comes before any configuration is resolved, so a stop request never
        // starts sound; a null intent falls through and plays using the stored preferences.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRingtoneAndFinish();
            return START_NOT_STICKY;
        }

        resolvePlaybackConfig(intent);
        // Values missing from the intent or not parseable fall back to NOTIFICATION, LOOP and
        // CONTENT_CARD.
        RemindSoundChannel soundChannel = activeSoundChannel != null
                ? activeSoundChannel : RemindSoundChannel.NOTIFICATION;
        CustomLongPlayStyle playStyle = activePlayStyle != null
                ? activePlayStyle : CustomLongPlayStyle.LOOP;
        NotificationStyleType notificationStyle = activeNotificationStyle != null
                ? activeNotificationStyle : NotificationStyleType.CONTENT_CARD;
        // 电话提醒使用专用的电话通知渠道
        if (notificationStyle == NotificationStyleType.PHONE_CALL) {
            RemindNotificationChannels.ensurePhoneCallChannel(this);
        } else {
            RemindNotificationChannels.ensureRingtoneServiceChannel(this);
        }
        // The same notification id is reused, so a second start while the sound is playing
        // replaces the notification instead of adding another.
        startForeground(NOTIFICATION_ID, buildForegroundNotification(notificationStyle, soundChannel, playStyle));
        repostContentNotificationIfNeeded(intent, notificationStyle);
        // Releasing the previous player first means a repeated start restarts the sound from the
        // beginning instead of overlapping two players.
        releaseMediaPlayer();
        playRingtone(soundChannel, playStyle);
        return START_NOT_STICKY;
    }

    /**
     * 带有 remindId 与正文内容时，重新发布正文通知。
     */
    private void repostContentNotificationIfNeeded(Intent intent, NotificationStyleType notificationStyle) {
        if (intent == null) {
            return;
        }
        long remindId = intent.getLongExtra(EXTRA_REMIND_ID, -1);
        ScheduleNotificationContent content = ScheduleNotificationContent.fromIntent(intent);
        // Nothing is reposted unless there is both a positive remindId and parseable content.
        if (remindId <= 0 || content == null) {
            return;
        }

        // The request code is derived from remindId, so different reminders get separate stop
        // PendingIntents.
        PendingIntent routeIntent = RingtoneStopReceiver.createPendingIntent(
                this,
                RemindNotifications.contentStopRequestCode(remindId));
        RemindNotifications.postContentNotification(
                this,
                remindId,
                content,
                intent.getStringExtra(EXTRA_NOTIFICATION_ROUTE),
                intent.getLongExtra(EXTRA_SCHEDULE_ID, -1),
                routeIntent);
    }

    private void resolvePlaybackConfig(Intent intent) {
        // Clearing every field first keeps values from an earlier start from leaking into this
        // one.
        activeProfile = null;
        activeSoundChannel = null;
        activePlayStyle = null;
        activeNotificationStyle = null;
        activeCallbackRoute = null;
        activeScheduleId = -1;
        activeContent = null;
        activeRemindId = -1;

        // Ids, route, content and notification style are read from the intent even when the sound
        // settings come from preferences.
        if (intent != null) {
            activeRemindId = intent.getLongExtra(EXTRA_REMIND_ID, -1);
            activeScheduleId = intent.getLongExtra(EXTRA_SCHEDULE_ID, -1);
            activeCallbackRoute = intent.getStringExtra(EXTRA_CALLBACK_ROUTE);
            activeContent = ScheduleNotificationContent.fromIntent(intent);
            activeNotificationStyle = parseNotificationStyle(
                    intent.getStringExtra(EXTRA_NOTIFICATION_STYLE));
        }

        // The presence of the sound channel extra selects intent-driven configuration; without it,
        // channel and play style come from RemindPreferencesStore and activeProfile stays null.
        if (intent != null && intent.hasExtra(EXTRA_SOUND_CHANNEL)) {
            activeSoundChannel = parseSoundChannel(intent.getStringExtra(EXTRA_SOUND_CHANNEL));
            activePlayStyle = parsePlayStyle(intent.getStringExtra(EXTRA_PLAY_STYLE));
            // The profile is rebuilt from the extras; its soundChannel may be null if the name
            // failed to parse, and notificationStyle defaults to CONTENT_CARD.
            PriorityRemindProfile profile = new PriorityRemindProfile();
            profile.soundChannel = activeSoundChannel;
            profile.shortSoundUri = intent.getStringExtra(EXTRA_SHORT_SOUND_URI);
            profile.longSoundUri = intent.getStringExtra(EXTRA_LONG_SOUND_URI);
            profile.notificationStyle = activeNotificationStyle != null
                    ? activeNotificationStyle : NotificationStyleType.CONTENT_CARD;
            profile.callbackRoute = activeCallbackRoute;
            profile.notificationRoute = intent.getStringExtra(EXTRA_NOTIFICATION_ROUTE);
            activeProfile = profile;
            return;
        }

        RemindPreferencesStore store = RemindPreferencesStore.get(this);
        activeSoundChannel = store.getSoundChannelSync();
        activePlayStyle = store.getCustomLongPlayStyleSync();
    }

    /**
     * Each parse helper returns null for a null, empty or unknown name, leaving the default to the
     * caller.
     */
    private static RemindSoundChannel parseSoundChannel(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return RemindSoundChannel.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static CustomLongPlayStyle parsePlayStyle(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return CustomLongPlayStyle.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static NotificationStyleType parseNotificationStyle(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return NotificationStyleType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Notification buildForegroundNotification(NotificationStyleType notificationStyle,
                                                      RemindSoundChannel soundChannel,
                                                      CustomLongPlayStyle playStyle) {
        // 电话提醒：拒接 + 接听按钮
        if (notificationStyle == NotificationStyleType.PHONE_CALL) {
            // floorMod keeps the offset in 0..999 even for a negative id: remindId 1234 gives
            // decline 434 and answer 435, while remindId -1 gives 999, so decline 1199 and answer
            // 1200.
            int declineRequestCode = PHONE_DECLINE_REQUEST_BASE
                    + (int) Math.floorMod(activeRemindId, 1000L);
            int answerRequestCode = PHONE_ANSWER_REQUEST_BASE
                    + (int) Math.floorMod(activeRemindId, 1000L);
            PendingIntent declineIntent = PhoneCallStopReceiver.createDeclinePendingIntent(
                    this, declineRequestCode);
            // The answer intent carries the callback route, schedule id and content title, or null
            // when there is no content.
            PendingIntent answerIntent = PhoneCallAnswerReceiver.createAnswerPendingIntent(
                    this, answerRequestCode, activeCallbackRoute, activeScheduleId,
                    activeContent != null ? activeContent.title : null);
            // The call notification is ongoing and not auto-cancelled, so it stays until the
            // service stops or the notification is replaced.
            NotificationStyleParams params = NotificationStyleParams.builder(
                            RemindNotificationChannels.PHONE_CALL_CHANNEL_ID)
                    .remindId(activeRemindId)
                    .groupKey(RemindNotifications.GROUP_PHONE_CALL)
                    .ongoing(true)
                    .autoCancel(false)
                    .declineIntent(declineIntent)
                    .answerIntent(answerIntent)
                    .build();
            return ForegroundServiceStyleRegistry.resolve(NotificationStyleType.PHONE_CALL)
                    .build(this, activeContent, params, soundChannel, playStyle);
        }

        // The stop intent serves as both content and delete intent, so tapping or dismissing stops
        // the sound. Only LOOP is ongoing, so a single-play notification can be swiped away, which
        // fires the delete intent.
        PendingIntent stopPendingIntent = createStopPendingIntent(this, RINGTONE_STOP_REQUEST_CODE);
        NotificationStyleParams params = NotificationStyleParams.builder(
                        RemindNotificationChannels.RINGTONE_SERVICE_CHANNEL_ID)
                .remindId(activeRemindId)
                .groupKey(RemindNotifications.GROUP_RINGTONE)
                .ongoing(playStyle == CustomLongPlayStyle.LOOP)
                .autoCancel(false)
                .contentIntent(stopPendingIntent)
                .deleteIntent(stopPendingIntent)
                .build();
        // Every style other than PHONE_CALL is rendered by the CONTENT_CARD builder.
        return ForegroundServiceStyleRegistry.resolve(NotificationStyleType.CONTENT_CARD)
                .build(this, activeContent, params, soundChannel, playStyle);
    }

    private void playRingtone(RemindSoundChannel soundChannel, CustomLongPlayStyle playStyle) {
        RemindSoundChannel channel = RemindSoundHelper.normalizeNullable(soundChannel);
        Uri ringtoneUri = activeProfile != null
                ? RemindSoundHelper.playbackSoundUri(this, activeProfile)
                : RemindSoundHelper.playbackSoundUri(this, channel);
        // On failure the default URI for the channel is tried, but only when it differs from the
        // first URI, so the same failing source is not opened twice.
        if (startPlayback(ringtoneUri, channel, playStyle)) {
            return;
        }
        Uri fallbackUri = RemindSoundHelper.defaultPlaybackSoundUri(channel);
        if (!ringtoneUri.equals(fallbackUri) && startPlayback(fallbackUri, channel, playStyle)) {
            Log.w(TAG, "custom sound unreadable, fallback to default resource");
            return;
        }
        // When no source plays, the service stops rather than staying in the foreground with no
        // sound.
        Log.e(TAG, "failed to play sound, uri=" + ringtoneUri);
        stopRingtoneAndFinish();
    }

    private boolean startPlayback(Uri ringtoneUri, RemindSoundChannel channel, CustomLongPlayStyle playStyle) {
        // prepare() runs synchronously; any exception from binding, attributes, prepare or start
        // releases the half-built player and returns false.
        boolean looping = playStyle == CustomLongPlayStyle.LOOP;
        try {
            mediaPlayer = new MediaPlayer();
            RemindSoundHelper.bindMediaPlayerDataSource(this, mediaPlayer, ringtoneUri);
            mediaPlayer.setAudioAttributes(RemindSoundHelper.audioAttributes(channel));
            mediaPlayer.setLooping(looping);
            // Only a non-looping sound ever completes, and completion ends the service after a
            // single play.
            if (!looping) {
                mediaPlayer.setOnCompletionListener(mp -> stopRingtoneAndFinish());
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "MediaPlayer failed for uri=" + ringtoneUri, e);
            releaseMediaPlayer();
            return false;
        }
    }

    private void stopRingtoneAndFinish() {
        // The player is freed before the notification is removed and the service is stopped.
        releaseMediaPlayer();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            // isPlaying can throw IllegalStateException when the player is in an error state; it
            // is swallowed so release still runs.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException ignored) {
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public void onDestroy() {
        // This repeats the cleanup for destruction started by the system; the null check makes a
        // second release after stopRingtoneAndFinish a no-op.
        releaseMediaPlayer();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stopRingtoneAndFinish();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
