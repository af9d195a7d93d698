/*
 * Manages tags and the links between plans and tags. Tags are saved with missing timestamps filled
 * in and are removed by soft delete, and a plan's links are replaced as a whole. Lookups by a list
 * of ids return an empty result without querying when the list is empty.
 * initDefaultTagsIfEmptySync seeds six tags for a user who has no active tags, giving them
 * consecutive ids derived from the current time.
 */
package cn.zenvirex.dailyschedule.schedulelib.data.repository;

import android.content.Context;

import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleTagDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.TagDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleTagEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.TagEntity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagRepository {
	private final TagDao tagDao;
	private final ScheduleTagDao scheduleTagDao;

	public TagRepository(TagDao tagDao, ScheduleTagDao scheduleTagDao) {
		this.tagDao = tagDao;
		this.scheduleTagDao = scheduleTagDao;
	}

	public static TagRepository from(Context context) {
		AppDatabase db = AppDatabase.get(context);
		return new TagRepository(db.tagDao(), db.scheduleTagDao());
	}

	public List<TagEntity> listActiveSync() {
		return tagDao.listActive();
	}

	public List<TagEntity> listActiveByUserIdSync(long userId) {
		return tagDao.listActiveByUserId(userId);
	}

	/**
	 * Generates tagId from the clock only when it is missing and keeps an existing createTime, but
	 * updateTime is set on every save; the DAO insert's result is returned.
	 */
	public long saveSync(TagEntity tag) {
		LocalDateTime now = LocalDateTime.now();
		if (tag.tagId == null) {
			tag.tagId = System.currentTimeMillis();
		}
		if (tag.createTime == null) {
			tag.createTime = now;
		}
		tag.updateTime = now;
		return tagDao.insert(tag);
	}

	public void softDeleteSync(long tagId) {
		tagDao.softDelete(tagId);
	}

	public List<TagEntity> findActiveByIdsSync(List<Long> tagIds) {
		// Empty input short-circuits to a new mutable list instead of issuing a query with no ids.
		if (tagIds.isEmpty()) {
			return new ArrayList<>();
		}
		return tagDao.findActiveByIds(tagIds);
	}

	public List<Long> findTagIdsByPlanIdSync(long planId) {
		return scheduleTagDao.findTagIdsByPlanId(planId);
	}

	public List<Long> findPlanIdsByAnyTagIdsSync(List<Long> tagIds) {
		// Empty input returns an immutable empty list, unlike the mutable one from
		// findActiveByIdsSync.
		if (tagIds.isEmpty()) {
			return Collections.emptyList();
		}
		return scheduleTagDao.findPlanIdsByAnyTagIds(tagIds);
	}

	public List<TagEntity> findTagsByPlanIdSync(long planId) {
		// Linked ids are passed through the active-tag lookup, so only active tags come back.
		return findActiveByIdsSync(scheduleTagDao.findTagIdsByPlanId(planId));
	}

	public void replaceScheduleTagsSync(long planId, List<Long> tagIds) {
		// Existing links are deleted first, so a null or empty tagIds leaves the plan with no
		// tags.
		scheduleTagDao.deleteByPlanId(planId);
		if (tagIds == null || tagIds.isEmpty()) {
			return;
		}
		List<ScheduleTagEntity> entities = new ArrayList<>();
		for (Long tagId : tagIds) {
			// Null ids are skipped; every other id becomes one link row.
			if (tagId == null) {
				continue;
			}
			ScheduleTagEntity entity = new ScheduleTagEntity();
			entity.planId = planId;
			entity.tagId = tagId;
			entities.add(entity);
		}
		// If every id was null, insertAll is not called.
		if (!entities.isEmpty()) {
			scheduleTagDao.insertAll(entities);
		}
	}

	public void deleteScheduleTagsSync(long planId) {
		scheduleTagDao.deleteByPlanId(planId);
	}

	public void insertAllSync(List<TagEntity> tags) {
		LocalDateTime now = LocalDateTime.now();
		for (TagEntity tag : tags) {
			// Only missing timestamps are filled; unlike saveSync, an existing updateTime is kept
			// and no tagId is generated.
			if (tag.createTime == null) {
				tag.createTime = now;
			}
			if (tag.updateTime == null) {
				tag.updateTime = now;
			}
		}
		tagDao.insertAll(tags);
	}

	public boolean initDefaultTagsIfEmptySync(long userId) {
		// Returns false without inserting when the user already has any active tag.
		if (!tagDao.listActiveByUserId(userId).isEmpty()) {
			return false;
		}
		// Ids run from base to base+5 so that the six tags get distinct ids within one call; with
		// base 1000 they are 1000 through 1005.
		long base = System.currentTimeMillis();
		List<TagEntity> defaultTags = new ArrayList<>();
		defaultTags.add(buildDefaultTag(base, userId, "工作", "/static/tags/v2/works.svg", "#E6F1DE"));
		defaultTags.add(buildDefaultTag(base + 1, userId, "生活", "/static/tags/v2/families.svg", "#FAEDBF"));
		defaultTags.add(buildDefaultTag(base + 2, userId, "出行", "/static/tags/AirplaneTakeoff.svg", "#EDEBE6"));
		defaultTags.add(buildDefaultTag(base + 3, userId, "娱乐", "/static/tags/v2/entertain.svg", "#FAEAD3"));
		defaultTags.add(buildDefaultTag(base + 4, userId, "学习", "/static/tags/v2/meeting.svg", "#F9E6E3"));
		defaultTags.add(buildDefaultTag(base + 5, userId, "健康", "/static/tags/v2/health.svg", "#E1EFFA"));
		insertAllSync(defaultTags);
		return true;
	}

	private static TagEntity buildDefaultTag(long tagId, long userId, String name, String resource, String color) {
		TagEntity tag = new TagEntity();
		tag.tagId = tagId;
		tag.userId = userId;
		tag.tagName = name;
		tag.resource = resource;
		tag.color = color;
		// Timestamps stay null here and are filled by insertAllSync.
		tag.deleted = false;
		return tag;
	}
}
