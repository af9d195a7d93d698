/*
 * Room row for a tag with name, color, resource and owner user id. deleted defaults to false, and
 * the boxed tagId stays null until Room generates it.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.time.LocalDateTime;

/**
 * 标签表实体
 */
@Entity(tableName = "tag")
public class TagEntity {
    @PrimaryKey(autoGenerate = true)
    public Long tagId;
    public String tagName = "";
    public String color;
    public String resource;
    public Long userId;
    public boolean deleted = false;
    public LocalDateTime createTime;
    public LocalDateTime updateTime;
}
