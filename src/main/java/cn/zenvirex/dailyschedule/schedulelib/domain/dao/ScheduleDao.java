/*
 * Room query interface for the schedule table. Rows with a null parentId are masters, and other
 * rows point to their master through parentId. The filtered count and page queries share the same
 * WHERE clause, so a total and its pages always agree.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;

import java.util.List;

/**
 * 日程表访问；实现为 {@link ScheduleDao_Impl}。
 */
@Dao
public interface ScheduleDao {

    /**
     * With REPLACE, an insert whose id already exists overwrites that row; the return value is the
     * rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ScheduleEntity schedule);

    @Delete
    int delete(ScheduleEntity schedule);

    @Update
    int update(ScheduleEntity schedule);

    /**
     * The exception dates are stored as one comma-separated string that this call replaces whole.
     */
    @Query("UPDATE daily_schedules SET exdates = :exdatesCsv WHERE id = :id")
    int updateExdates(long id, String exdatesCsv);

    @Query("DELETE FROM daily_schedules")
    int deleteAll();

    @Query("SELECT * FROM daily_schedules ORDER BY id ASC")
    List<ScheduleEntity> listAll();

    /**
     * Each use flag of 0 turns its test off. For example, useCompleted=1 with completedValue=true
     * and usePriority=0 counts completed masters of any priority, and both flags at 0 counts all
     * masters.
     */
    @Query("SELECT COUNT(*) FROM daily_schedules WHERE parentId IS NULL AND (:useCompleted = 0 OR completed = :completedValue) AND (:usePriority = 0 OR priority = :priorityValue)")
    int countMastersFiltered(int useCompleted, boolean completedValue, int usePriority, int priorityValue);

    /**
     * Ordering by startTime and then id keeps pages stable when start times tie. For example,
     * limit 4 with offset 8 returns the ninth row onward.
     */
    @Query("SELECT * FROM daily_schedules WHERE parentId IS NULL AND (:useCompleted = 0 OR completed = :completedValue) AND (:usePriority = 0 OR priority = :priorityValue) ORDER BY startTime ASC, id ASC LIMIT :limit OFFSET :offset")
    List<ScheduleEntity> listMastersFilteredPaged(int useCompleted, boolean completedValue,
                                                  int usePriority, int priorityValue,
                                                  int limit, int offset);

    /**
     * Ids that name child rows, or no row at all, are left out; result order is not specified.
     */
    @Query("SELECT * FROM daily_schedules WHERE parentId IS NULL AND id IN (:ids)")
    List<ScheduleEntity> findMastersByIds(List<Long> ids);

    /**
     * Room returns null when no row has this id.
     */
    @Query("SELECT * FROM daily_schedules WHERE id = :id LIMIT 1")
    ScheduleEntity findById(long id);

    @Query("SELECT * FROM daily_schedules WHERE parentId = :parentId ORDER BY id ASC")
    List<ScheduleEntity> findByParentId(long parentId);
}
