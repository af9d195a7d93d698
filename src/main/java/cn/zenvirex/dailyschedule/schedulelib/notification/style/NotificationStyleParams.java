/*
 * Carries everything a style needs to build a notification except the visible text: the channel,
 * optional tap, dismiss, answer and decline PendingIntents, the auto-cancel and ongoing flags, a
 * group key and a remind ID. Instances are created only through Builder, which takes the channel
 * ID up front and lets the rest be set by chained calls. build() copies the builder's current
 * values into final fields, so the same builder can go on to produce further, independent params
 * objects.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification.style;

import android.app.PendingIntent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 样式构建参数（渠道 / PendingIntent / 分组等）；不含标题正文。
 */
public final class NotificationStyleParams {

    /**
     * The only required value; every other field may stay at its default.
     */
    @NonNull public final String channelId;
    @Nullable public final PendingIntent contentIntent;
    @Nullable public final PendingIntent deleteIntent;
    @Nullable public final PendingIntent answerIntent;
    @Nullable public final PendingIntent declineIntent;
    public final boolean autoCancel;
    public final boolean ongoing;
    @Nullable public final String groupKey;
    public final long remindId;

    private NotificationStyleParams(@NonNull Builder builder) {
        this.channelId = builder.channelId;
        this.contentIntent = builder.contentIntent;
        this.deleteIntent = builder.deleteIntent;
        this.answerIntent = builder.answerIntent;
        this.declineIntent = builder.declineIntent;
        this.autoCancel = builder.autoCancel;
        this.ongoing = builder.ongoing;
        this.groupKey = builder.groupKey;
        this.remindId = builder.remindId;
    }

    @NonNull
    public static Builder builder(@NonNull String channelId) {
        return new Builder(channelId);
    }

    /**
     * Fields left unset keep Java defaults: null intents and group key, false for both flags, and
     * 0 for remindId.
     */
    public static final class Builder {
        @NonNull private final String channelId;
        @Nullable private PendingIntent contentIntent;
        @Nullable private PendingIntent deleteIntent;
        @Nullable private PendingIntent answerIntent;
        @Nullable private PendingIntent declineIntent;
        private boolean autoCancel;
        private boolean ongoing;
        @Nullable private String groupKey;
        private long remindId;

        private Builder(@NonNull String channelId) {
            this.channelId = channelId;
        }

        /**
         * Each setter overwrites the previous value, null included, and returns this for chaining,
         * so calling one twice keeps the last value.
         */
        public Builder contentIntent(@Nullable PendingIntent intent) {
            this.contentIntent = intent;
            return this;
        }

        public Builder deleteIntent(@Nullable PendingIntent intent) {
            this.deleteIntent = intent;
            return this;
        }

        public Builder answerIntent(@Nullable PendingIntent intent) {
            this.answerIntent = intent;
            return this;
        }

        public Builder declineIntent(@Nullable PendingIntent intent) {
            this.declineIntent = intent;
            return this;
        }

        public Builder autoCancel(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public Builder ongoing(boolean ongoing) {
            this.ongoing = ongoing;
            return this;
        }

        public Builder groupKey(@Nullable String groupKey) {
            this.groupKey = groupKey;
            return this;
        }

        public Builder remindId(long remindId) {
            this.remindId = remindId;
            return this;
        }

        @NonNull
        public NotificationStyleParams build() {
            return new NotificationStyleParams(this);
        }
    }
}
