package cn.rentavia.sania.hemera;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zenvirex.dailyschedule.schedulelib.notification.RemindSoundConfig;

/**
 * Supplies reminder sounds from the system defaults first. It falls back to the bundled default
 * sound of the same kind only when a default is null.
 */
public final class SaniaRemindSoundConfig implements RemindSoundConfig {

    private final Context appContext;

    public SaniaRemindSoundConfig(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    public Uri shortNotificationSound() {
        Uri userDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (userDefault != null) {
            return userDefault;
        }
        return SaniaRemindSoundCatalog.defaultShort().uri(appContext);
    }

    @Nullable
    @Override
    public Uri longAlarmSound() {
        // Fallback order is alarm, then notification, then the bundled default long sound.
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarm != null) {
            return alarm;
        }
        Uri notif = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (notif != null) {
            return notif;
        }
        return SaniaRemindSoundCatalog.defaultLong().uri(appContext);
    }
}
