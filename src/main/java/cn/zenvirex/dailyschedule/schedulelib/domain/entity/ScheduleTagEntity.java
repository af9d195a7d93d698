/*
 * The composite key (planId, tagId) allows each plan–tag pair at most once.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.entity;

import androidx.room.Entity;

/**
 * 计划与标签的多对多关联表
 */
@Entity(tableName = "schedule_tag", primaryKeys = {"planId", "tagId"})
public class ScheduleTagEntity {
    public long planId;
    public long tagId;
}
