/*
 * Room access to the tag table. Every read returns only rows with deleted = 0, ordered by
 * createTime and then tagId. Deletion sets the flag and keeps the row.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import cn.zenvirex.dailyschedule.schedulelib.domain.entity.TagEntity;

import java.util.List;

/**
 * 标签表访问；删除为软删除（deleted = 1）。
 */
@Dao
public interface TagDao {

    /**
     * tagId breaks ties between tags created in the same millisecond, such as a batch of defaults.
     */
    @Query("SELECT * FROM tag WHERE deleted = 0 ORDER BY createTime ASC, tagId ASC")
    List<TagEntity> listActive();

    @Query("SELECT * FROM tag WHERE deleted = 0 AND userId = :userId ORDER BY createTime ASC, tagId ASC")
    List<TagEntity> listActiveByUserId(long userId);

    @Query("SELECT * FROM tag WHERE deleted = 0 AND tagId IN (:tagIds) ORDER BY createTime ASC, tagId ASC")
    List<TagEntity> findActiveByIds(List<Long> tagIds);

    /**
     * With REPLACE, saving an existing tagId overwrites the row, so this insert also serves as an
     * update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(TagEntity tag);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<TagEntity> tags);

    /**
     * The row remains in the table, so other rows can still point to this tagId after the tag
     * disappears from the lists.
     */
    @Query("UPDATE tag SET deleted = 1 WHERE tagId = :tagId")
    void softDelete(long tagId);
}
