/*
 * Maps a NotificationStyleType to one of two shared style instances. PHONE_CALL returns the
 * phone-call style; every other value, null included, returns the ringtone-control style.
 */
package cn.zenvirex.dailyschedule.schedulelib.foreground.style;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;

/**
 * 根据 {@link NotificationStyleType} 解析对应的前台 Notification 样式实现。
 *
 * <p>未注册的类型回退到 {@link RingtoneControlForegroundStyle}。
 */
public final class ForegroundServiceStyleRegistry {

    /**
     * Built once when the class loads and reused on every resolve call, so these styles must keep
     * no per-notification state.
     */
    private static final ForegroundServiceStyle RINGTONE_CONTROL =
            new RingtoneControlForegroundStyle();
    private static final ForegroundServiceStyle PHONE_CALL =
            new PhoneCallForegroundStyle();

    private ForegroundServiceStyleRegistry() {}

    public static ForegroundServiceStyle resolve(NotificationStyleType type) {
        if (type == NotificationStyleType.PHONE_CALL) {
            return PHONE_CALL;
        }
        return RINGTONE_CONTROL;
    }
}
