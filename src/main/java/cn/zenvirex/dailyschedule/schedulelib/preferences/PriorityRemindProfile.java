/*
 * Holds one priority's reminder settings as public mutable fields and converts them to and from
 * the JSON objects kept in the stored list. defaultFor and seedDefaults build the built-in
 * profiles, the effective getters substitute fallbacks for null fields, and styleSummary turns the
 * style into a short display string. fromJson tolerates bad enum fields by replacing unknown names
 * with defaults, but requires the priority.
 */
package cn.zenvirex.dailyschedule.schedulelib.preferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.NotificationStyleType;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.PriorityRemindStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindSoundChannel;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.SchedulePriority;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按「日程优先级」配置的提醒风格（DataStore 中 JSON 列表项）。
 */
public final class PriorityRemindProfile {

    /** 日程优先级值，如 0 / 1 / 3 */
    public int priority;

    /** 风格/列表标签；null 时使用 {@link SchedulePriority#displayLabel(int)} */
    @Nullable
    public String label;

    /**
     * A bare new instance starts at NOTIFICATION_ONLY and CONTENT_CARD, with null label, channel,
     * URIs and routes; defaultFor overrides these.
     */
    @NonNull
    public PriorityRemindStyle style = PriorityRemindStyle.NOTIFICATION_ONLY;

    @Nullable
    public RemindSoundChannel soundChannel;

    @Nullable
    public String shortSoundUri;

    @Nullable
    public String longSoundUri;

    /**
     * Nullable even though it starts set; effectiveNotificationStyle and toJson both treat null as
     * CONTENT_CARD, so a null here is saved as CONTENT_CARD.
     */
    @Nullable
    public NotificationStyleType notificationStyle = NotificationStyleType.CONTENT_CARD;

    @Nullable
    public String callbackRoute;

    @Nullable
    public String notificationRoute;

    /**
     * Priority 1 gets RING with the PHONE_CALL style, 3 gets NOTIFICATION_ONLY with CONTENT_CARD,
     * and every other value, 0 included, gets RING with CONTENT_CARD; all of them use the
     * NOTIFICATION sound channel and the label from SchedulePriority.
     */
    public static PriorityRemindProfile defaultFor(int priority) {
        PriorityRemindProfile p = new PriorityRemindProfile();
        p.priority = priority;
        p.label = SchedulePriority.displayLabel(priority);
        switch (priority) {
            case 1:
                p.style = PriorityRemindStyle.RING;
                p.soundChannel = RemindSoundChannel.NOTIFICATION;
                p.notificationStyle = NotificationStyleType.PHONE_CALL;
                break;
            case 3:
                p.style = PriorityRemindStyle.NOTIFICATION_ONLY;
                p.soundChannel = RemindSoundChannel.NOTIFICATION;
                p.notificationStyle = NotificationStyleType.CONTENT_CARD;
                break;
            default:
                p.style = PriorityRemindStyle.RING;
                p.soundChannel = RemindSoundChannel.NOTIFICATION;
                p.notificationStyle = NotificationStyleType.CONTENT_CARD;
                break;
        }
        return p;
    }

    @NonNull
    public static PriorityRemindProfile[] seedDefaults() {
        return new PriorityRemindProfile[] {
            defaultFor(0),
            defaultFor(1),
            defaultFor(3),
        };
    }

    @NonNull
    public String effectiveLabel() {
        // A null, blank or whitespace-only label falls back to the priority's display label;
        // otherwise the label is returned trimmed, so " Work " becomes "Work".
        if (label != null && !label.trim().isEmpty()) {
            return label.trim();
        }
        return SchedulePriority.displayLabel(priority);
    }

    @NonNull
    public RemindSoundChannel effectiveSoundChannel() {
        return soundChannel != null ? soundChannel : RemindSoundChannel.NOTIFICATION;
    }

    @NonNull
    public NotificationStyleType effectiveNotificationStyle() {
        return notificationStyle != null ? notificationStyle : NotificationStyleType.CONTENT_CARD;
    }

    @NonNull
    public String styleSummary() {
        // RING appends the channel, and a null channel counts as the notification channel; any
        // style without a case here shows its enum name.
        switch (style) {
            case NOTIFICATION_ONLY:
                return "仅通知";
            case RING:
                return "响铃 · " + (effectiveSoundChannel() == RemindSoundChannel.ALARM ? "闹钟声道" : "通知声道");
            case NONE:
                return "不提醒";
            default:
                return style.name();
        }
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("priority", priority);
        if (label != null) {
            o.put("label", label);
        }
        o.put("style", style.name());
        if (soundChannel != null) {
            o.put("soundChannel", soundChannel.name());
        }
        if (shortSoundUri != null) {
            o.put("shortSoundUri", shortSoundUri);
        }
        if (longSoundUri != null) {
            o.put("longSoundUri", longSoundUri);
        }
        o.put("notificationStyle", effectiveNotificationStyle().name());
        if (callbackRoute != null) {
            o.put("callbackRoute", callbackRoute);
        }
        if (notificationRoute != null) {
            o.put("notificationRoute", notificationRoute);
        }
        return o;
    }

    @NonNull
    public static PriorityRemindProfile fromJson(@NonNull JSONObject o) throws JSONException {
        PriorityRemindProfile p = new PriorityRemindProfile();
        p.priority = o.getInt("priority");
        if (o.has("label") && !o.isNull("label")) {
            p.label = o.getString("label");
        }
        p.style = parseStyle(o.optString("style", null));
        p.soundChannel = parseSoundChannel(o.optString("soundChannel", null));
        if (o.has("shortSoundUri") && !o.isNull("shortSoundUri")) {
            p.shortSoundUri = o.getString("shortSoundUri");
        }
        if (o.has("longSoundUri") && !o.isNull("longSoundUri")) {
            p.longSoundUri = o.getString("longSoundUri");
        }
        p.notificationStyle = parseNotificationStyle(o.optString("notificationStyle", null));
        if (o.has("callbackRoute") && !o.isNull("callbackRoute")) {
            p.callbackRoute = o.getString("callbackRoute");
        }
        if (o.has("notificationRoute") && !o.isNull("notificationRoute")) {
            p.notificationRoute = o.getString("notificationRoute");
        }
        return p;
    }

    @NonNull
    private static PriorityRemindStyle parseStyle(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return PriorityRemindStyle.NOTIFICATION_ONLY;
        }
        try {
            return PriorityRemindStyle.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return PriorityRemindStyle.NOTIFICATION_ONLY;
        }
    }

    @Nullable
    private static RemindSoundChannel parseSoundChannel(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return RemindSoundChannel.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @NonNull
    private static NotificationStyleType parseNotificationStyle(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return NotificationStyleType.CONTENT_CARD;
        }
        try {
            return NotificationStyleType.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return NotificationStyleType.CONTENT_CARD;
        }
    }
}
