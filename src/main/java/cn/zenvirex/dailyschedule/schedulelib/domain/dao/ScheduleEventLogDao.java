/*
 * Room access to the append-only event log: insert rows, read them since a time or all at once,
 * and prune by age.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;

import java.util.List;

/**
 * 事件日志表访问；按事件时间升序返回。
 */
@Dao
public interface ScheduleEventLogDao {

    @Insert
    long insert(ScheduleEventLogEntity entity);

    /**
     * The since bound is inclusive, and the id breaks ties between entries logged in the same
     * millisecond.
     */
    @Query("SELECT * FROM schedule_event_log WHERE eventTimeEpochMilli >= :sinceEpochMilli ORDER BY eventTimeEpochMilli ASC, id ASC")
    List<ScheduleEventLogEntity> querySince(long sinceEpochMilli);

    @Query("SELECT * FROM schedule_event_log ORDER BY eventTimeEpochMilli ASC, id ASC")
    List<ScheduleEventLogEntity> queryAll();

    /**
     * The cutoff is strict, so an entry stamped exactly at cutoffEpochMilli survives.
     */
    @Query("DELETE FROM schedule_event_log WHERE eventTimeEpochMilli < :cutoffEpochMilli")
    int deleteOlderThan(long cutoffEpochMilli);
}
