/*
 * Room query interface for the reminder table. A reminder counts as pending while nextRemindTime
 * is non-null. The window query and the next-after query read pending rows in ascending time
 * order, and the null query finds rows with no time set.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.dao;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;

import java.util.List;

/**
 * 提醒表访问；实现为 {@link RemindDao_Impl}。
 */
@Dao
public interface RemindDao {

    /**
     * With REPLACE, inserting an existing id deletes the old row first and writes the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(@NonNull RemindEntity reminder);

    @Delete
    int delete(@NonNull RemindEntity reminder);

    @Update
    int update(@NonNull RemindEntity reminder);

    @Query("DELETE FROM reminder WHERE scheduleId = :scheduleId")
    int deleteByScheduleId(long scheduleId);

    /**
     * Passing null clears the pending time, so the row then shows up only in
     * listByNullNextRemindTime.
     */
    @Query("UPDATE reminder SET nextRemindTime = :nextRemindTime WHERE id = :id")
    void updateNextRemindTime(long id, Long nextRemindTime);

    @Query("DELETE FROM reminder")
    int deleteAll();

    @Query("SELECT * FROM reminder WHERE id = :id LIMIT 1")
    RemindEntity findById(long id);

    @Query("SELECT * FROM reminder")
    List<RemindEntity> listAll();

    @Query("SELECT * FROM reminder WHERE scheduleId = :scheduleId ORDER BY createdTime ASC")
    List<RemindEntity> findByScheduleId(long scheduleId);

    /**
     * The bound is inclusive, so a reminder due exactly at maxEpoch is in the list, earliest
     * first.
     */
    @Query("SELECT * FROM reminder WHERE nextRemindTime IS NOT NULL AND nextRemindTime <= :maxEpoch ORDER BY nextRemindTime ASC")
    List<RemindEntity> listPendingBefore(long maxEpoch);

    /**
     * The bound is strict, so a reminder at exactly minEpoch is skipped. Room returns null when no
     * later reminder exists.
     */
    @Query("SELECT * FROM reminder WHERE nextRemindTime IS NOT NULL AND nextRemindTime > :minEpoch ORDER BY nextRemindTime ASC LIMIT 1")
    RemindEntity findFirstPendingAfter(long minEpoch);

    @Query("SELECT * FROM reminder WHERE nextRemindTime IS NULL")
    List<RemindEntity> listByNullNextRemindTime();
}
