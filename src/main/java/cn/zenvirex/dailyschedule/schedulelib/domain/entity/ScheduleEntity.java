/*
 * Room row in daily_schedules holding one schedule: title, start and end times, zone, repeat rule
 * and repeat end, completion state, priority, location and remark. The boxed id stays null until
 * Room generates it on insert. New rows default to an empty title, fixedZone true and lunar false.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RepeatRule;

import java.time.LocalDateTime;
import java.time.ZoneId;

@Entity(tableName = "daily_schedules")
public class ScheduleEntity {
    @PrimaryKey(autoGenerate = true)
    public Long id;
    public Long parentId;
    public String title = "";
    public LocalDateTime startTime;
    public LocalDateTime endTime;
    public String exdates;
    public LocalDateTime overrideOriginalTime;
    public ZoneId zoneId;
    public boolean fixedZone = true;
    public RepeatRule repeatRule;
    public LocalDateTime repeatEndTime;
    public Integer generateBy;
    public boolean lunar = false;
    public boolean completed;
    public LocalDateTime completedTime;
    public Integer priority;
    public String location;
    public String remark;
    public LocalDateTime createdTime;
    public LocalDateTime updatedTime;
    public Long version;
}
