package cn.zenvirex.dailyschedule.schedulelib.domain.entity;

import java.time.LocalDateTime;

/**
 * 标签表实体
 */
public class TagEntity {
    /**
     * tagId is boxed and stays null until assigned. tagName starts as an empty string.
     */
    public Long tagId;
    public String tagName = "";
    public String color;
    public String resource;
    public Long userId;
    public boolean deleted = false;
    public LocalDateTime createTime;
    public LocalDateTime updateTime;
}
