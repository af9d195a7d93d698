/*
 * Repository for reminders that wraps DAO calls in RxJava Single and Completable sources and also
 * exposes the blocking methods those sources call. Every insert or update first loads the owning
 * schedule, recomputes the reminder's next trigger time from it and validates the pair, so those
 * writes need the schedule row to exist. Listing all reminders returns a sorted copy, while
 * lookups by schedule keep the DAO's order.
 */
package cn.zenvirex.dailyschedule.schedulelib.data.repository;

import android.content.Context;

import cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.RemindDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.RemindSortUtil;
import cn.zenvirex.dailyschedule.schedulelib.scheduler.RemindTimeUtil;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

public class RemindRepository {

    private final RemindDao remindDao;
    private final ScheduleDao scheduleDao;

    public RemindRepository(RemindDao remindDao, ScheduleDao scheduleDao) {
        this.remindDao = remindDao;
        this.scheduleDao = scheduleDao;
    }

    public static RemindRepository from(Context context) {
        AppDatabase db = AppDatabase.get(context);
        return new RemindRepository(db.remindDao(), db.scheduleDao());
    }

    public Single<Long> insert(RemindEntity r) {
        // fromCallable defers the work until subscription, so the schedule lookup and DAO write
        // run on whatever scheduler the caller subscribes on.
        return Single.fromCallable(() -> insertSync(r));
    }

    public long insertSync(RemindEntity r) {
        prepareBeforeWrite(r);
        return remindDao.insert(r);
    }

    public Completable update(RemindEntity r) {
        return Completable.fromAction(() -> updateSync(r));
    }

    public void updateSync(RemindEntity r) {
        prepareBeforeWrite(r);
        remindDao.update(r);
    }

    /**
     * Mutates r in place: nextRemindTime is overwritten before the write, so any value a caller
     * set is replaced.
     */
    private void prepareBeforeWrite(RemindEntity r) {
        ScheduleEntity schedule = scheduleDao.findById(r.scheduleId);
        if (schedule == null) {
            // A missing schedule aborts the write before any DAO call; through insert or update
            // the exception reaches subscribers as an Rx error.
            throw new IllegalStateException("Schedule not found: " + r.scheduleId);
        }
        // The time is computed before validate runs, so validation sees the fresh nextRemindTime.
        r.nextRemindTime = RemindTimeUtil.computeNextRemindTime(r, schedule, scheduleDao);
        RemindTimeUtil.validate(r, schedule);
    }

    /**
     * Deletes by entity with no schedule lookup or time recomputation.
     */
    public void deleteSync(RemindEntity r) {
        remindDao.delete(r);
    }

    public Single<List<RemindEntity>> listAll() {
        return Single.fromCallable(this::listAllSync);
    }

    /**
     * listAll() 的同步版本。
     */
    public List<RemindEntity> listAllSync() {
        // Copied into a new ArrayList so the sort works on a list this method owns rather than the
        // one the DAO returned.
        List<RemindEntity> list = new ArrayList<>(remindDao.listAll());
        RemindSortUtil.sortByTriggerEpochDesc(list, scheduleDao);
        return list;
    }

    public Single<RemindEntity> findById(long id) {
        return Single.fromCallable(() -> {
            RemindEntity r = findByIdOrNull(id);
            // Rx sources cannot emit null, so a missing row becomes an error here; findByIdOrNull
            // is the null-returning alternative.
            if (r == null) throw new IllegalStateException("Reminder not found: " + id);
            return r;
        });
    }

    public RemindEntity findByIdOrNull(long id) {
        return remindDao.findById(id);
    }

    public Single<List<RemindEntity>> findByScheduleId(long scheduleId) {
        return Single.fromCallable(() -> findByScheduleIdSync(scheduleId));
    }

    public List<RemindEntity> findByScheduleIdSync(long scheduleId) {
        return new ArrayList<>(remindDao.findByScheduleId(scheduleId));
    }

    public Completable deleteByScheduleId(long scheduleId) {
        return Completable.fromAction(() -> deleteByScheduleIdSync(scheduleId));
    }

    public void deleteByScheduleIdSync(long scheduleId) {
        remindDao.deleteByScheduleId(scheduleId);
    }
}
