package cn.zenvirex.dailyschedule.schedulelib.domain.entity;

/**
 * 计划与标签的多对多关联表
 */
public class ScheduleTagEntity {
    /**
     * Both ids are primitives, so an unfilled link reads as zero.
     */
    public long planId;
    public long tagId;
}
