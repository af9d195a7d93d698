/*
 * Wraps the schedule and remind DAOs so that schedule writes keep each remind's next trigger time
 * in step. Updates, completion changes, occurrence deletions and occurrence overrides end by
 * recomputing nextRemindTime through RemindTimeUtil. Recurring schedules are handled in three
 * ways: per-occurrence completion moves completedTime, deleted occurrences are appended to the
 * parent's comma-separated exdates, and edited occurrences become child rows carrying parentId and
 * overrideOriginalTime. Each async method wraps the matching Sync method in a Single or
 * Completable that runs only on subscription. Expansion and paged listing are handed to
 * RecurrenceExpander and ScheduleListQuery.
 */
package cn.zenvirex.dailyschedule.schedulelib.data.repository;

import android.content.Context;

import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.RemindDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.RecurrenceExpander;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.RemindTimeUtil;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.ScheduleCompletionUtil;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * 日程仓库：日程、提醒、完成态与循环例外相关的数据访问。
 */
public class ScheduleRepository {
	private final ScheduleDao scheduleDao;
	private final RemindDao remindDao;

	public ScheduleRepository(ScheduleDao scheduleDao, RemindDao remindDao) {
		this.scheduleDao = scheduleDao;
		this.remindDao = remindDao;
	}

	/**
	 * Builds a repository from the two DAOs of the AppDatabase obtained for the given context.
	 */
	public static ScheduleRepository from(Context context) {
		AppDatabase db = AppDatabase.get(context);
		return new ScheduleRepository(db.scheduleDao(), db.remindDao());
	}

	// ==================== CRUD ====================

	public Single<Long> insert(ScheduleEntity schedule) {
		// The insert runs only when the Single is subscribed, on whatever scheduler the caller
		// subscribes on.
		return Single.fromCallable(() -> insertSync(schedule));
	}

	/**
	 * Inserts only the schedule row; unlike updateSync, it recomputes no remind times.
	 */
	public long insertSync(ScheduleEntity schedule) {
		return scheduleDao.insert(schedule);
	}

	public Completable update(ScheduleEntity schedule) {
		return Completable.fromAction(() -> updateSync(schedule));
	}

	public void updateSync(ScheduleEntity schedule) {
		scheduleDao.update(schedule);
		if (schedule.id != null) {
			// Re-reads the row after writing, so remind times are computed from the stored state
			// rather than the caller's object; a schedule without an id skips the refresh.
			ScheduleEntity refreshed = scheduleDao.findById(schedule.id);
			if (refreshed != null) {
				refreshNextRemindTimes(refreshed);
			}
		}
	}

	public Completable delete(ScheduleEntity schedule) {
		return Completable.fromAction(() -> deleteSync(schedule));
	}

	public void deleteSync(ScheduleEntity schedule) {
		scheduleDao.delete(schedule);
	}

	public Single<List<ScheduleEntity>> listAll() {
		return Single.fromCallable(scheduleDao::listAll);
	}

	public List<ScheduleEntity> listAllSync() {
		return scheduleDao.listAll();
	}

	public Single<ScheduleEntity> findById(long id) {
		// Unlike findByIdOrNull, a missing row becomes an IllegalStateException delivered as the
		// Single's error.
		return Single.fromCallable(() -> {
			ScheduleEntity item = findByIdOrNull(id);
			if (item == null) {
				throw new IllegalStateException("Schedule not found: " + id);
			}
			return item;
		});
	}

	public ScheduleEntity findByIdOrNull(long id) {
		return scheduleDao.findById(id);
	}

	// ==================== 完成态 ====================

	public void setCompletedSync(long scheduleId, boolean completed, LocalDateTime occurrenceTime) {
		ScheduleEntity schedule = scheduleDao.findById(scheduleId);
		if (schedule == null) {
			throw new IllegalStateException("Schedule not found: " + scheduleId);
		}
		// A non-recurring schedule keeps one flag: completing stamps the current time and
		// uncompleting clears it, and occurrenceTime is ignored.
		if (schedule.repeatRule == null) {
			if (completed) {
				schedule.completed = true;
				schedule.completedTime = LocalDateTime.now();
			} else {
				schedule.completed = false;
				schedule.completedTime = null;
			}
		} else {
			if (occurrenceTime == null) {
				throw new IllegalArgumentException("occurrenceTime required for recurring schedule");
			}
			if (completed) {
				schedule.completed = true;
				// For a recurring schedule, completedTime holds the latest completed occurrence.
				// So with completedTime at the 10th, completing the 8th keeps the 10th, while
				// completing the 12th moves it to the 12th.
				if (schedule.completedTime == null || occurrenceTime.isAfter(schedule.completedTime)) {
					schedule.completedTime = occurrenceTime;
				}
			} else {
				// Uncompleting rolls completedTime back to the occurrence ScheduleCompletionUtil
				// finds before the given one; when there is none, the schedule reads as not
				// completed.
				LocalDateTime prev = ScheduleCompletionUtil.findPreviousOccurrence(schedule, occurrenceTime, scheduleDao);
				schedule.completedTime = prev;
				schedule.completed = prev != null;
			}
		}
		schedule.updatedTime = LocalDateTime.now();
		// Saving through updateSync also refreshes the reminds' next times.
		updateSync(schedule);
	}

	// ==================== 例外日期 ====================

	/**
	 * 删除某一次出现：将其写入主日程的 exdates（ISO_LOCAL_DATE_TIME，逗号分隔）。
	 */
	public void deleteOccurrenceSync(long scheduleId, LocalDateTime occurrenceTime) {
		// An override child's id is redirected to its recurring parent, because exdates live on
		// the parent.
		ScheduleEntity parent = resolveRecurringParent(scheduleId);
		if (parent == null) {
			throw new IllegalStateException("Schedule not found or not recurring: " + scheduleId);
		}
		String next = appendExdate(parent.exdates, occurrenceTime);
		scheduleDao.updateExdates(parent.id, next);
		// Mirrors the stored value on the in-memory parent so that the refresh below sees the new
		// exclusion.
		parent.exdates = next;
		refreshNextRemindTimes(parent);
	}

	// ==================== 重复例外（子日程 overrideOriginalTime） ====================

	public long createOccurrenceOverrideSync(long parentId, LocalDateTime overrideOriginalTime, ScheduleEntity payload) {
		ScheduleEntity parent = scheduleDao.findById(parentId);
		if (parent == null || parent.repeatRule == null) {
			throw new IllegalStateException("Parent schedule not found or not recurring: " + parentId);
		}
		// The first of the parent's reminds, if any, supplies anchor, advance and play style for
		// the child's single remind.
		RemindEntity template = firstRemindOrNull(parentId);
		payload.parentId = parentId;
		payload.overrideOriginalTime = overrideOriginalTime;
		// The child stands for one occurrence, so it is stripped of its own recurrence.
		payload.repeatRule = null;
		payload.repeatEndTime = null;
		if (payload.createdTime == null) {
			payload.createdTime = LocalDateTime.now();
		}
		payload.updatedTime = LocalDateTime.now();
		// The id returned by insert is stored on the payload before the remind is built, because
		// the remind links to child.id.
		payload.id = scheduleDao.insert(payload);
		insertRemindFromTemplate(payload, template);
		// The parent's reminds are recomputed after the child row exists, through a scheduleDao
		// that can now see it.
		ScheduleEntity refreshed = scheduleDao.findById(parentId);
		if (refreshed != null) {
			refreshNextRemindTimes(refreshed);
		}
		return payload.id;
	}

	public List<ScheduleEntity> findByParentIdSync(long parentId) {
		return scheduleDao.findByParentId(parentId);
	}

	// ==================== 重复展开 ====================

	public List<LocalDateTime> expandOccurrencesSync(ScheduleEntity schedule, LocalDateTime rangeStart, LocalDateTime rangeEnd) {
		// Passes scheduleDao along so that RecurrenceExpander can read any rows it needs.
		return RecurrenceExpander.expand(schedule, rangeStart, rangeEnd, scheduleDao);
	}

	public ScheduleListQuery.PagedMasters listMastersPagedSync(int offset,
														int limit,
														Boolean completedFilter,
														Integer priorityFilter,
														List<Long> planIdAllowList) {
		return ScheduleListQuery.listMastersPaged(scheduleDao, offset, limit, completedFilter, priorityFilter, planIdAllowList);
	}

	public List<ScheduleListQuery.ExpandedEntry> listExpandedInRangeSync(LocalDateTime rangeStart, LocalDateTime rangeEnd) {
		// Passes this repository itself rather than a DAO.
		return ScheduleListQuery.collectExpandedInRange(this, rangeStart, rangeEnd);
	}

	private ScheduleEntity resolveRecurringParent(long scheduleId) {
		ScheduleEntity schedule = scheduleDao.findById(scheduleId);
		if (schedule == null) {
			return null;
		}
		if (schedule.parentId != null) {
			schedule = scheduleDao.findById(schedule.parentId);
		}
		if (schedule == null || schedule.repeatRule == null) {
			return null;
		}
		return schedule;
	}

	/**
	 * Returns the list unchanged when the occurrence is already present (each entry is trimmed
	 * before comparing), so repeated deletes add no duplicates. Adding X to null or "" gives "X",
	 * and adding X to "A,B" gives "A,B,X".
	 */
	private static String appendExdate(String exdates, LocalDateTime occurrence) {
		String formatted = occurrence.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
		if (exdates == null || exdates.isEmpty()) {
			return formatted;
		}
		for (String part : exdates.split(",")) {
			if (formatted.equals(part.trim())) {
				return exdates;
			}
		}
		return exdates + "," + formatted;
	}

	private RemindEntity firstRemindOrNull(long scheduleId) {
		List<RemindEntity> reminds = remindDao.findByScheduleId(scheduleId);
		// Returns null when the schedule has no reminds; otherwise it takes the first element in
		// the order the DAO returns.
		return reminds.isEmpty() ? null : reminds.get(0);
	}

	private void insertRemindFromTemplate(ScheduleEntity child, RemindEntity template) {
		RemindEntity remind = new RemindEntity();
		remind.id = System.currentTimeMillis();
		remind.scheduleId = child.id;
		// Without a template, the remind keeps RemindEntity's own default anchor, advance and
		// style.
		if (template != null) {
			remind.anchor = template.anchor;
			remind.advanceSeconds = template.advanceSeconds;
			remind.playStyle = template.playStyle;
		}
		remind.createdTime = LocalDateTime.now();
		remind.updatedTime = LocalDateTime.now();
		// The next time is set before the row is inserted, so it is stored together with it.
		remind.nextRemindTime = RemindTimeUtil.computeNextRemindTime(remind, child, scheduleDao);
		RemindTimeUtil.validate(remind, child);
		remindDao.insert(remind);
	}

	/**
	 * Recomputes nextRemindTime for each remind of the schedule and writes each one with its own
	 * DAO update.
	 */
	private void refreshNextRemindTimes(ScheduleEntity schedule) {
		List<RemindEntity> reminds = remindDao.findByScheduleId(schedule.id);
		for (RemindEntity remind : reminds) {
			Long next = RemindTimeUtil.computeNextRemindTime(remind, schedule, scheduleDao);
			remindDao.updateNextRemindTime(remind.id, next);
		}
	}

	/**
	 * 计算提醒的下一次触发时间。
	 */
	public Long computeNextRemindTime(RemindEntity remind, ScheduleEntity schedule) {
		// Exposes the same computation, using this repository's scheduleDao.
		return RemindTimeUtil.computeNextRemindTime(remind, schedule, scheduleDao);
	}

}
