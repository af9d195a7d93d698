/*
 * Room row in schedule_event_log that records one event: its type, dispatch action, ringtone mode
 * and times. scheduleId, remindId and plannedEpochMilli hold -1 until they are set.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "schedule_event_log")
public class ScheduleEventLogEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long scheduleId = -1L;
    public long remindId = -1L;
    public String eventType;
    public String dispatchAction;
    public String ringtoneMode;
    public long plannedEpochMilli = -1L;
    public long eventTimeEpochMilli;
    public String detail;
}
