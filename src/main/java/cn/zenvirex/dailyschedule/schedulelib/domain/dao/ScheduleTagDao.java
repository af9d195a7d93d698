/*
 * Room access to the link table that pairs a plan id with a tag id. Replacing a plan's tags means
 * calling deleteByPlanId and then insertAll.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleTagEntity;

import java.util.List;

/**
 * 计划与标签关联表访问。
 */
@Dao
public interface ScheduleTagDao {

    /**
     * Ordering by rowid gives a plan's tags a fixed order instead of SQLite's scan order.
     */
    @Query("SELECT tagId FROM schedule_tag WHERE planId = :planId ORDER BY rowid ASC")
    List<Long> findTagIdsByPlanId(long planId);

    /**
     * DISTINCT returns a plan that matches several of the tags only once.
     */
    @Query("SELECT DISTINCT planId FROM schedule_tag WHERE tagId IN (:tagIds)")
    List<Long> findPlanIdsByAnyTagIds(List<Long> tagIds);

    @Query("DELETE FROM schedule_tag WHERE planId = :planId")
    void deleteByPlanId(long planId);

    /**
     * REPLACE lets a duplicate link overwrite the existing one instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ScheduleTagEntity> links);
}
