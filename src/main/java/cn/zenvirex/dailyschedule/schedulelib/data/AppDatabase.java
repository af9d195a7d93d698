/*
 * Room database holding schedules, reminders, tags, their links and the event log, opened lazily
 * as one shared instance per process. The schedule and reminder DAOs are built once, when the
 * database object is constructed, and are returned by plain getters. Room generates the other
 * three DAOs through abstract methods. The clear method runs all of its deletes through the same
 * database so they share one transaction.
 */
package cn.zenvirex.dailyschedule.schedulelib.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import cn.zenvirex.dailyschedule.schedulelib.data.converter.RoomTypeConverters;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.RemindDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.RemindDao_Impl;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleDao_Impl;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleEventLogDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.ScheduleTagDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.dao.TagDao;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleTagEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.TagEntity;

/**
 * 日程库（Room），每个进程一个实例。
 *
 * <p>日程与提醒的 DAO 用随库提供的 {@code *_Impl}；其余 DAO 由 Room 生成。</p>
 */
@Database(
        entities = {
                ScheduleEntity.class,
                RemindEntity.class,
                TagEntity.class,
                ScheduleTagEntity.class,
                ScheduleEventLogEntity.class
        },
        version = 1,
        exportSchema = false)
@TypeConverters(RoomTypeConverters.class)
public abstract class AppDatabase extends RoomDatabase {

    // The file name Room opens on disk; changing it opens a new, empty database.
    public static final String DATABASE_NAME = "daily_schedule.db";

    // volatile makes the double-checked read in get see a fully built instance from any thread.
    private static volatile AppDatabase instance;

    // Built during construction, so every scheduleDao call returns this same object rather than a
    // new one.
    private final ScheduleDao scheduleDao = new ScheduleDao_Impl(this);
    private final RemindDao remindDao = new RemindDao_Impl(this);

    @NonNull
    public static AppDatabase get(@NonNull Context context) {
        // The unsynchronized check skips locking once built; the second check stops two racing
        // threads from each building a database.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding whichever activity
                    // or service called first.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }

    public ScheduleDao scheduleDao() {
        return scheduleDao;
    }

    public RemindDao remindDao() {
        return remindDao;
    }

    public abstract TagDao tagDao();

    public abstract ScheduleTagDao scheduleTagDao();

    public abstract ScheduleEventLogDao scheduleEventLogDao();

    /**
     * 清空日程、提醒、标签与关联（一个事务内），保留事件日志。
     */
    public void clearUserDataExceptEventLogSync() {
        // runInTransaction commits all four deletes together, or rolls every one back if any
        // throws.
        runInTransaction(() -> {
            scheduleDao().deleteAll();
            remindDao().deleteAll();
            // A raw delete removes tag rows outright, including those only flagged deleted by
            // TagDao.softDelete.
            getOpenHelper().getWritableDatabase().execSQL("DELETE FROM tag");
            getOpenHelper().getWritableDatabase().execSQL("DELETE FROM schedule_tag");
        });
    }
}
