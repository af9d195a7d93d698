package cn.zenvirex.dailyschedule.schedulelib.domain.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindAnchor;

import java.time.LocalDateTime;

@Entity(tableName = "reminder")
public class RemindEntity {
    @PrimaryKey
    public long id;
    public long scheduleId;
    public RemindAnchor anchor = RemindAnchor.START;
    /**
     * Starts at 0 with anchor START. The cap below is 60 × 86,400 = 5,184,000 seconds.
     */
    public int advanceSeconds = 0;
    public CustomLongPlayStyle playStyle;
    public Long nextRemindTime;
    public LocalDateTime createdTime;
    public LocalDateTime updatedTime;

    /** 提前提醒允许的最大秒数（60 天） */
    public static final int MAX_ADVANCE_SECONDS = 5_184_000;

    /**
     * A null playStyle yields ONCE, so callers never handle null here.
     */
    public CustomLongPlayStyle effectivePlayStyle() {
        return playStyle != null ? playStyle : CustomLongPlayStyle.ONCE;
    }
}
