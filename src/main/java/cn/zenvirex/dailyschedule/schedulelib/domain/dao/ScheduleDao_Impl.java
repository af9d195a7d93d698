/*
 * Stores and loads ScheduleEntity objects in the daily_schedules table through Room and SQLite.
 * The constructor builds the write machinery once: an insert adapter, delete and update adapters,
 * and two shared statements. Every write method wraps its statement in a transaction on __db,
 * marks it successful, and ends it in a finally block. Every read binds its arguments to a pooled
 * RoomSQLiteQuery, walks the cursor, and rebuilds entities column by column, using
 * RoomTypeConverters for date-times and zones and the two private switches at the end for
 * RepeatRule. The filtered queries treat rows whose parentId is NULL as masters, and
 * findByParentId fetches the rows that point at one given id.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.zenvirex.dailyschedule.schedulelib.data.converter.RoomTypeConverters;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RepeatRule;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ScheduleDao backed by the RoomDatabase passed to the constructor. All fields are final and set
 * once, so an instance stays tied to that database and keeps no per-call state apart from
 * statements it borrows and returns inside each method.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ScheduleDao_Impl implements ScheduleDao {
  // Database that every adapter, shared statement and query here runs against. It also supplies
  // beginTransaction, setTransactionSuccessful and endTransaction for the write methods.
  private final RoomDatabase __db;

  // Writes a whole entity with INSERT OR REPLACE. insert uses it and returns the row id it
  // reports.
  private final EntityInsertionAdapter<ScheduleEntity> __insertionAdapterOfScheduleEntity;

  // Deletes by primary key only; delete uses it and returns the number of rows removed.
  private final EntityDeletionOrUpdateAdapter<ScheduleEntity> __deletionAdapterOfScheduleEntity;

  // Rewrites every column of the row whose id matches the entity's id; update uses it and returns
  // the number of rows changed.
  private final EntityDeletionOrUpdateAdapter<ScheduleEntity> __updateAdapterOfScheduleEntity;

  // Reusable statement that changes only the exdates column of one row. It must be acquired before
  // binding and released after use, as updateExdates does.
  private final SharedSQLiteStatement __preparedStmtOfUpdateExdates;

  // Reusable statement that empties the whole table, used by deleteAll with the same acquire and
  // release pairing.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds each adapter and shared statement against the same database, so they all share its
  // connection and transaction state. No SQL runs here; each query string is supplied through
  // createQuery when the adapter or statement first needs it.
  public ScheduleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScheduleEntity = new EntityInsertionAdapter<ScheduleEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order fixes the parameter numbers in bind below: id is 1, parentId is 2, and
        // so on up to lunar at 21. Adding or reordering a column means renumbering every bind call
        // to match. OR REPLACE makes a key conflict delete the existing row and insert this one in
        // its place, so inserting an entity whose id already exists overwrites that row.
        return "INSERT OR REPLACE INTO `daily_schedules` (`id`,`parentId`,`title`,`remark`,`location`,`startTime`,`endTime`,`repeatRule`,`completed`,`completedTime`,`repeatEndTime`,`version`,`createdTime`,`updatedTime`,`fixedZone`,`zoneId`,`exdates`,`overrideOriginalTime`,`generateBy`,`priority`,`lunar`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, ScheduleEntity value) {
        // A null id binds NULL, leaving the key to whatever the table does with a NULL primary
        // key; a set id writes that exact key.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.parentId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.parentId);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.remark == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.remark);
        }
        if (value.location == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.location);
        }
        // The null check is made on the converter's result, not on the field, so the converter
        // decides which values become NULL. Every date-time column below follows the same pattern.
        final String _tmp = RoomTypeConverters.localDateTimeToString(value.startTime);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1 = RoomTypeConverters.localDateTimeToString(value.endTime);
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        if (value.repeatRule == null) {
          stmt.bindNull(8);
        } else {
          // The enum is stored as its constant name through __RepeatRule_enumToString. A constant
          // missing from that switch throws there and aborts the insert.
          stmt.bindString(8, __RepeatRule_enumToString(value.repeatRule));
        }
        // completed has no null branch: true is stored as 1 and false as 0. The read side turns
        // any nonzero value back into true.
        final int _tmp_2 = value.completed ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final String _tmp_3 = RoomTypeConverters.localDateTimeToString(value.completedTime);
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final String _tmp_4 = RoomTypeConverters.localDateTimeToString(value.repeatEndTime);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_4);
        }
        if (value.version == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.version);
        }
        final String _tmp_5 = RoomTypeConverters.localDateTimeToString(value.createdTime);
        if (_tmp_5 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_5);
        }
        final String _tmp_6 = RoomTypeConverters.localDateTimeToString(value.updatedTime);
        if (_tmp_6 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_6);
        }
        // fixedZone is stored as 0 or 1 like completed. The zone itself goes through
        // zoneIdToString in the next step and may become NULL.
        final int _tmp_7 = value.fixedZone ? 1 : 0;
        stmt.bindLong(15, _tmp_7);
        final String _tmp_8 = RoomTypeConverters.zoneIdToString(value.zoneId);
        if (_tmp_8 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_8);
        }
        // exdates is bound as the raw string the entity holds, with no parsing or conversion in
        // this class.
        if (value.exdates == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.exdates);
        }
        final String _tmp_9 = RoomTypeConverters.localDateTimeToString(value.overrideOriginalTime);
        if (_tmp_9 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_9);
        }
        if (value.generateBy == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.generateBy);
        }
        if (value.priority == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.priority);
        }
        // lunar, the last parameter, is stored as 0 or 1. The index 21 must match the count of
        // placeholders in the insert query.
        final int _tmp_10 = value.lunar ? 1 : 0;
        stmt.bindLong(21, _tmp_10);
      }
    };
    this.__deletionAdapterOfScheduleEntity = new EntityDeletionOrUpdateAdapter<ScheduleEntity>(__db) {
      @Override
      protected String createQuery() {
        // Only the primary key matters for deletion; all other fields of the passed entity are
        // ignored.
        return "DELETE FROM `daily_schedules` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, ScheduleEntity value) {
        // With a null id the statement compares id = NULL, which is never true in SQL. The delete
        // then removes nothing and returns 0.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
      }
    };
    this.__updateAdapterOfScheduleEntity = new EntityDeletionOrUpdateAdapter<ScheduleEntity>(__db) {
      @Override
      protected String createQuery() {
        // Twenty-one SET parameters followed by the WHERE id parameter, 22 in all. OR ABORT means
        // a constraint violation undoes this statement and throws, and the surrounding transaction
        // in update then ends without being marked successful.
        return "UPDATE OR ABORT `daily_schedules` SET `id` = ?,`parentId` = ?,`title` = ?,`remark` = ?,`location` = ?,`startTime` = ?,`endTime` = ?,`repeatRule` = ?,`completed` = ?,`completedTime` = ?,`repeatEndTime` = ?,`version` = ?,`createdTime` = ?,`updatedTime` = ?,`fixedZone` = ?,`zoneId` = ?,`exdates` = ?,`overrideOriginalTime` = ?,`generateBy` = ?,`priority` = ?,`lunar` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, ScheduleEntity value) {
        // Parameters 1 to 21 mirror the insert binding exactly. A change to the column list has to
        // be made in both adapters and in every read method.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.parentId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.parentId);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.remark == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.remark);
        }
        if (value.location == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.location);
        }
        final String _tmp = RoomTypeConverters.localDateTimeToString(value.startTime);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        final String _tmp_1 = RoomTypeConverters.localDateTimeToString(value.endTime);
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        if (value.repeatRule == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, __RepeatRule_enumToString(value.repeatRule));
        }
        final int _tmp_2 = value.completed ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        final String _tmp_3 = RoomTypeConverters.localDateTimeToString(value.completedTime);
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_3);
        }
        final String _tmp_4 = RoomTypeConverters.localDateTimeToString(value.repeatEndTime);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_4);
        }
        if (value.version == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.version);
        }
        final String _tmp_5 = RoomTypeConverters.localDateTimeToString(value.createdTime);
        if (_tmp_5 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_5);
        }
        final String _tmp_6 = RoomTypeConverters.localDateTimeToString(value.updatedTime);
        if (_tmp_6 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_6);
        }
        final int _tmp_7 = value.fixedZone ? 1 : 0;
        stmt.bindLong(15, _tmp_7);
        final String _tmp_8 = RoomTypeConverters.zoneIdToString(value.zoneId);
        if (_tmp_8 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_8);
        }
        if (value.exdates == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.exdates);
        }
        final String _tmp_9 = RoomTypeConverters.localDateTimeToString(value.overrideOriginalTime);
        if (_tmp_9 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_9);
        }
        if (value.generateBy == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.generateBy);
        }
        if (value.priority == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.priority);
        }
        final int _tmp_10 = value.lunar ? 1 : 0;
        stmt.bindLong(21, _tmp_10);
        // Parameter 22 is the WHERE key, bound from the same id as parameter 1, so the row keeps
        // its key. A null id matches no row and the update returns 0.
        if (value.id == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.id);
        }
      }
    };
    this.__preparedStmtOfUpdateExdates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Positional order is exdates first and id second, which updateExdates relies on when it
        // binds.
        final String _query = "UPDATE daily_schedules SET exdates = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause: every row, masters and children alike, is removed.
        final String _query = "DELETE FROM daily_schedules";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ScheduleEntity schedule) {
    // Room's check that this blocking call is not made while a suspending transaction is active.
    // Every method here makes this check before touching the database.
    __db.assertNotSuspendingTransaction();
    // The transaction is begun before the adapter runs. If the adapter throws,
    // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the write
    // back.
    __db.beginTransaction();
    try {
      // The value is captured before the transaction is marked successful, so an exception after
      // the insert still leaves nothing committed.
      final long _result = __insertionAdapterOfScheduleEntity.insertAndReturnId(schedule);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final ScheduleEntity schedule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity into the delete statement, executes it, and reports the
      // affected-row count.
      final int _total = __deletionAdapterOfScheduleEntity.handle(schedule);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final ScheduleEntity schedule) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _total = __updateAdapterOfScheduleEntity.handle(schedule);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateExdates(final long id, final String exdatesCsv) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement. It must go back through release, which the outer
    // finally block guarantees even if binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateExdates.acquire();
    int _argIndex = 1;
    // Passing null clears the column to NULL. Any string, including an empty one, is stored
    // exactly as given.
    if (exdatesCsv == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, exdatesCsv);
    }
    _argIndex = 2;
    // Parameter 2 is the WHERE id, matching the order in the statement's query.
    _stmt.bindLong(_argIndex, id);
    // Two nested finally blocks: the inner one ends the transaction, the outer one returns the
    // statement. Ending the transaction first means the statement is released only after the write
    // has been committed or rolled back.
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows the UPDATE touched.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateExdates.release(_stmt);
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ScheduleEntity> listAll() {
    final String _sql = "SELECT * FROM daily_schedules ORDER BY id ASC";
    // Acquires a pooled query with 0 arguments. It is returned to the pool in the finally block
    // together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly on __db and returns an open cursor that this method must close.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop. A missing column throws here
      // before any row is read, and the loop then reads by index for speed.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfRepeatRule = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatRule");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfCompletedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTime");
      final int _cursorIndexOfRepeatEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatEndTime");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final int _cursorIndexOfFixedZone = CursorUtil.getColumnIndexOrThrow(_cursor, "fixedZone");
      final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
      final int _cursorIndexOfExdates = CursorUtil.getColumnIndexOrThrow(_cursor, "exdates");
      final int _cursorIndexOfOverrideOriginalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "overrideOriginalTime");
      final int _cursorIndexOfGenerateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "generateBy");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfLunar = CursorUtil.getColumnIndexOrThrow(_cursor, "lunar");
      // The list is pre-sized to the row count reported by the cursor, so adding rows does not
      // have to grow it.
      final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
      // One new ScheduleEntity is built per row, field by field, in the same column order the
      // write adapters use.
      while(_cursor.moveToNext()) {
        final ScheduleEntity _item;
        _item = new ScheduleEntity();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item.parentId = null;
        } else {
          _item.parentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _item.location = null;
        } else {
          _item.location = _cursor.getString(_cursorIndexOfLocation);
        }
        final String _tmp;
        // A NULL column is passed to the converter as null, so stringToLocalDateTime decides what
        // a missing date-time becomes.
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStartTime);
        }
        _item.startTime = RoomTypeConverters.stringToLocalDateTime(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfEndTime);
        }
        _item.endTime = RoomTypeConverters.stringToLocalDateTime(_tmp_1);
        // A NULL column yields a null rule without calling the switch. A stored name the switch
        // does not know throws IllegalArgumentException and aborts the whole read.
        if (_cursor.isNull(_cursorIndexOfRepeatRule)) {
          _item.repeatRule = null;
        } else {
          _item.repeatRule = __RepeatRule_stringToEnum(_cursor.getString(_cursorIndexOfRepeatRule));
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCompleted);
        // Any nonzero integer counts as true, so 1 written by the adapters reads back as true and
        // 0 as false.
        _item.completed = _tmp_2 != 0;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCompletedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfCompletedTime);
        }
        _item.completedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRepeatEndTime)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRepeatEndTime);
        }
        _item.repeatEndTime = RoomTypeConverters.stringToLocalDateTime(_tmp_4);
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _item.version = null;
        } else {
          _item.version = _cursor.getLong(_cursorIndexOfVersion);
        }
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_6);
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfFixedZone);
        // fixedZone uses the same nonzero test as completed.
        _item.fixedZone = _tmp_7 != 0;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfZoneId)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfZoneId);
        }
        // The zone text goes through stringToZoneId, which also receives null when the column is
        // NULL.
        _item.zoneId = RoomTypeConverters.stringToZoneId(_tmp_8);
        if (_cursor.isNull(_cursorIndexOfExdates)) {
          _item.exdates = null;
        } else {
          _item.exdates = _cursor.getString(_cursorIndexOfExdates);
        }
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfOverrideOriginalTime)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfOverrideOriginalTime);
        }
        _item.overrideOriginalTime = RoomTypeConverters.stringToLocalDateTime(_tmp_9);
        if (_cursor.isNull(_cursorIndexOfGenerateBy)) {
          _item.generateBy = null;
        } else {
          // generateBy and priority are read as int and boxed into the entity's nullable fields,
          // while NULL stays null.
          _item.generateBy = _cursor.getInt(_cursorIndexOfGenerateBy);
        }
        if (_cursor.isNull(_cursorIndexOfPriority)) {
          _item.priority = null;
        } else {
          _item.priority = _cursor.getInt(_cursorIndexOfPriority);
        }
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfLunar);
        _item.lunar = _tmp_10 != 0;
        _result.add(_item);
      }
      // The list may be empty but is never null.
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen in finally, so a converter
      // exception does not leak either one.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countMastersFiltered(final int useCompleted, final boolean completedValue,
      final int usePriority, final int priorityValue) {
    // Each pair (? = 0 OR column = ?) is true for every row when the flag is 0. Otherwise it keeps
    // only rows equal to the value. A row whose priority is NULL never passes an active priority
    // filter, because priority = value is not true for NULL.
    final String _sql = "SELECT COUNT(*) FROM daily_schedules WHERE parentId IS NULL AND (? = 0 OR completed = ?) AND (? = 0 OR priority = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // Parameters 1 to 4 follow the pairs in order: the completed flag, the completed value as 0 or
    // 1, the priority flag, then the priority value.
    _statement.bindLong(_argIndex, useCompleted);
    _argIndex = 2;
    // The boolean is stored as 0 or 1 to compare against the column's stored 0 or 1.
    final int _tmp = completedValue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, usePriority);
    _argIndex = 4;
    _statement.bindLong(_argIndex, priorityValue);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always returns one row, so moveToFirst normally succeeds. The fallback of 0
      // covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleEntity> listMastersFilteredPaged(final int useCompleted,
      final boolean completedValue, final int usePriority, final int priorityValue,
      final int limit, final int offset) {
    // Ordering is by startTime text, then by id. Ties on startTime are broken by id, so pages do
    // not overlap or skip rows with equal start times. startTime sorts as the converter's stored
    // text, which matches chronological order only as far as that text format does.
    final String _sql = "SELECT * FROM daily_schedules WHERE parentId IS NULL AND (? = 0 OR completed = ?) AND (? = 0 OR priority = ?) ORDER BY startTime ASC, id ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, useCompleted);
    _argIndex = 2;
    final int _tmp = completedValue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, usePriority);
    _argIndex = 4;
    _statement.bindLong(_argIndex, priorityValue);
    _argIndex = 5;
    // LIMIT and OFFSET come last as parameters 5 and 6. For example, limit 20 with offset 40
    // returns rows 41 to 60 of the filtered ordering. In SQLite a negative LIMIT means no upper
    // bound.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 6;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfRepeatRule = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatRule");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfCompletedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTime");
      final int _cursorIndexOfRepeatEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatEndTime");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final int _cursorIndexOfFixedZone = CursorUtil.getColumnIndexOrThrow(_cursor, "fixedZone");
      final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
      final int _cursorIndexOfExdates = CursorUtil.getColumnIndexOrThrow(_cursor, "exdates");
      final int _cursorIndexOfOverrideOriginalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "overrideOriginalTime");
      final int _cursorIndexOfGenerateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "generateBy");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfLunar = CursorUtil.getColumnIndexOrThrow(_cursor, "lunar");
      // Row mapping below is the same as in listAll, using the same converters and the same null
      // rules.
      final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleEntity _item;
        _item = new ScheduleEntity();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item.parentId = null;
        } else {
          _item.parentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _item.location = null;
        } else {
          _item.location = _cursor.getString(_cursorIndexOfLocation);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfStartTime);
        }
        _item.startTime = RoomTypeConverters.stringToLocalDateTime(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfEndTime);
        }
        _item.endTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        if (_cursor.isNull(_cursorIndexOfRepeatRule)) {
          _item.repeatRule = null;
        } else {
          _item.repeatRule = __RepeatRule_stringToEnum(_cursor.getString(_cursorIndexOfRepeatRule));
        }
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfCompleted);
        _item.completed = _tmp_3 != 0;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCompletedTime)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCompletedTime);
        }
        _item.completedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfRepeatEndTime)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfRepeatEndTime);
        }
        _item.repeatEndTime = RoomTypeConverters.stringToLocalDateTime(_tmp_5);
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _item.version = null;
        } else {
          _item.version = _cursor.getLong(_cursorIndexOfVersion);
        }
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_6);
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_7);
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfFixedZone);
        _item.fixedZone = _tmp_8 != 0;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfZoneId)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfZoneId);
        }
        _item.zoneId = RoomTypeConverters.stringToZoneId(_tmp_9);
        if (_cursor.isNull(_cursorIndexOfExdates)) {
          _item.exdates = null;
        } else {
          _item.exdates = _cursor.getString(_cursorIndexOfExdates);
        }
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfOverrideOriginalTime)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfOverrideOriginalTime);
        }
        _item.overrideOriginalTime = RoomTypeConverters.stringToLocalDateTime(_tmp_10);
        if (_cursor.isNull(_cursorIndexOfGenerateBy)) {
          _item.generateBy = null;
        } else {
          _item.generateBy = _cursor.getInt(_cursorIndexOfGenerateBy);
        }
        if (_cursor.isNull(_cursorIndexOfPriority)) {
          _item.priority = null;
        } else {
          _item.priority = _cursor.getInt(_cursorIndexOfPriority);
        }
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfLunar);
        _item.lunar = _tmp_11 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleEntity> findMastersByIds(final List<Long> ids) {
    // The SQL is assembled at run time because the number of placeholders depends on the list
    // size.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM daily_schedules WHERE parentId IS NULL AND id IN (");
    // A null list is treated as one argument bound to NULL, and id IN (NULL) matches nothing, so
    // the result is empty. Otherwise there is one placeholder per element; for example, three ids
    // give "id IN (?,?,?)".
    final int _inputSize = ids == null ? 1 : ids.size();
    // Appends _inputSize comma-separated question marks. Very long lists can exceed SQLite's limit
    // on bound parameters.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY startTime ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the placeholder count, or binding would fall out of step with
    // the SQL.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (ids == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Binding starts at index 1 and advances once per element. A null element binds NULL in its
      // slot and matches no row.
      for (Long _item : ids) {
        if (_item == null) {
          _statement.bindNull(_argIndex);
        } else {
          _statement.bindLong(_argIndex, _item);
        }
        _argIndex++;
      }
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfRepeatRule = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatRule");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfCompletedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTime");
      final int _cursorIndexOfRepeatEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatEndTime");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final int _cursorIndexOfFixedZone = CursorUtil.getColumnIndexOrThrow(_cursor, "fixedZone");
      final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
      final int _cursorIndexOfExdates = CursorUtil.getColumnIndexOrThrow(_cursor, "exdates");
      final int _cursorIndexOfOverrideOriginalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "overrideOriginalTime");
      final int _cursorIndexOfGenerateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "generateBy");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfLunar = CursorUtil.getColumnIndexOrThrow(_cursor, "lunar");
      // Mapping is the same as in the other list reads. The loop variable is _item_1 because _item
      // is already the name used for the ids loop above.
      final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleEntity _item_1;
        _item_1 = new ScheduleEntity();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item_1.id = null;
        } else {
          _item_1.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item_1.parentId = null;
        } else {
          _item_1.parentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item_1.title = null;
        } else {
          _item_1.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item_1.remark = null;
        } else {
          _item_1.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _item_1.location = null;
        } else {
          _item_1.location = _cursor.getString(_cursorIndexOfLocation);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfStartTime);
        }
        _item_1.startTime = RoomTypeConverters.stringToLocalDateTime(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfEndTime);
        }
        _item_1.endTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        if (_cursor.isNull(_cursorIndexOfRepeatRule)) {
          _item_1.repeatRule = null;
        } else {
          _item_1.repeatRule = __RepeatRule_stringToEnum(_cursor.getString(_cursorIndexOfRepeatRule));
        }
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfCompleted);
        _item_1.completed = _tmp_3 != 0;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCompletedTime)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfCompletedTime);
        }
        _item_1.completedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_4);
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfRepeatEndTime)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfRepeatEndTime);
        }
        _item_1.repeatEndTime = RoomTypeConverters.stringToLocalDateTime(_tmp_5);
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _item_1.version = null;
        } else {
          _item_1.version = _cursor.getLong(_cursorIndexOfVersion);
        }
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item_1.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_6);
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item_1.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_7);
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfFixedZone);
        _item_1.fixedZone = _tmp_8 != 0;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfZoneId)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfZoneId);
        }
        _item_1.zoneId = RoomTypeConverters.stringToZoneId(_tmp_9);
        if (_cursor.isNull(_cursorIndexOfExdates)) {
          _item_1.exdates = null;
        } else {
          _item_1.exdates = _cursor.getString(_cursorIndexOfExdates);
        }
        final String _tmp_10;
        if (_cursor.isNull(_cursorIndexOfOverrideOriginalTime)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getString(_cursorIndexOfOverrideOriginalTime);
        }
        _item_1.overrideOriginalTime = RoomTypeConverters.stringToLocalDateTime(_tmp_10);
        if (_cursor.isNull(_cursorIndexOfGenerateBy)) {
          _item_1.generateBy = null;
        } else {
          _item_1.generateBy = _cursor.getInt(_cursorIndexOfGenerateBy);
        }
        if (_cursor.isNull(_cursorIndexOfPriority)) {
          _item_1.priority = null;
        } else {
          _item_1.priority = _cursor.getInt(_cursorIndexOfPriority);
        }
        final int _tmp_11;
        _tmp_11 = _cursor.getInt(_cursorIndexOfLunar);
        _item_1.lunar = _tmp_11 != 0;
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ScheduleEntity findById(final long id) {
    // LIMIT 1 stops the scan at the first match.
    final String _sql = "SELECT * FROM daily_schedules WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfRepeatRule = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatRule");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfCompletedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTime");
      final int _cursorIndexOfRepeatEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatEndTime");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final int _cursorIndexOfFixedZone = CursorUtil.getColumnIndexOrThrow(_cursor, "fixedZone");
      final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
      final int _cursorIndexOfExdates = CursorUtil.getColumnIndexOrThrow(_cursor, "exdates");
      final int _cursorIndexOfOverrideOriginalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "overrideOriginalTime");
      final int _cursorIndexOfGenerateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "generateBy");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfLunar = CursorUtil.getColumnIndexOrThrow(_cursor, "lunar");
      final ScheduleEntity _result;
      // Only the first row is read. An empty cursor leads to the null branch below instead of an
      // exception.
      if(_cursor.moveToFirst()) {
        _result = new ScheduleEntity();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _result.parentId = null;
        } else {
          _result.parentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _result.remark = null;
        } else {
          _result.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _result.location = null;
        } else {
          _result.location = _cursor.getString(_cursorIndexOfLocation);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStartTime);
        }
        _result.startTime = RoomTypeConverters.stringToLocalDateTime(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfEndTime);
        }
        _result.endTime = RoomTypeConverters.stringToLocalDateTime(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfRepeatRule)) {
          _result.repeatRule = null;
        } else {
          _result.repeatRule = __RepeatRule_stringToEnum(_cursor.getString(_cursorIndexOfRepeatRule));
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCompleted);
        _result.completed = _tmp_2 != 0;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCompletedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfCompletedTime);
        }
        _result.completedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRepeatEndTime)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRepeatEndTime);
        }
        _result.repeatEndTime = RoomTypeConverters.stringToLocalDateTime(_tmp_4);
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _result.version = null;
        } else {
          _result.version = _cursor.getLong(_cursorIndexOfVersion);
        }
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _result.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _result.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_6);
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfFixedZone);
        _result.fixedZone = _tmp_7 != 0;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfZoneId)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfZoneId);
        }
        _result.zoneId = RoomTypeConverters.stringToZoneId(_tmp_8);
        if (_cursor.isNull(_cursorIndexOfExdates)) {
          _result.exdates = null;
        } else {
          _result.exdates = _cursor.getString(_cursorIndexOfExdates);
        }
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfOverrideOriginalTime)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfOverrideOriginalTime);
        }
        _result.overrideOriginalTime = RoomTypeConverters.stringToLocalDateTime(_tmp_9);
        if (_cursor.isNull(_cursorIndexOfGenerateBy)) {
          _result.generateBy = null;
        } else {
          _result.generateBy = _cursor.getInt(_cursorIndexOfGenerateBy);
        }
        if (_cursor.isNull(_cursorIndexOfPriority)) {
          _result.priority = null;
        } else {
          _result.priority = _cursor.getInt(_cursorIndexOfPriority);
        }
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfLunar);
        _result.lunar = _tmp_10 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleEntity> findByParentId(final long parentId) {
    // Ascending id gives children in insertion order only if ids increase with insertion;
    // otherwise it is simply numeric key order.
    final String _sql = "SELECT * FROM daily_schedules WHERE parentId = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfRepeatRule = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatRule");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfCompletedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "completedTime");
      final int _cursorIndexOfRepeatEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "repeatEndTime");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final int _cursorIndexOfFixedZone = CursorUtil.getColumnIndexOrThrow(_cursor, "fixedZone");
      final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(_cursor, "zoneId");
      final int _cursorIndexOfExdates = CursorUtil.getColumnIndexOrThrow(_cursor, "exdates");
      final int _cursorIndexOfOverrideOriginalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "overrideOriginalTime");
      final int _cursorIndexOfGenerateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "generateBy");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfLunar = CursorUtil.getColumnIndexOrThrow(_cursor, "lunar");
      // Row mapping matches listAll, so the returned entities carry the same field values as rows
      // read elsewhere.
      final List<ScheduleEntity> _result = new ArrayList<ScheduleEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleEntity _item;
        _item = new ScheduleEntity();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfParentId)) {
          _item.parentId = null;
        } else {
          _item.parentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _item.location = null;
        } else {
          _item.location = _cursor.getString(_cursorIndexOfLocation);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStartTime);
        }
        _item.startTime = RoomTypeConverters.stringToLocalDateTime(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfEndTime);
        }
        _item.endTime = RoomTypeConverters.stringToLocalDateTime(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfRepeatRule)) {
          _item.repeatRule = null;
        } else {
          _item.repeatRule = __RepeatRule_stringToEnum(_cursor.getString(_cursorIndexOfRepeatRule));
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCompleted);
        _item.completed = _tmp_2 != 0;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCompletedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfCompletedTime);
        }
        _item.completedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRepeatEndTime)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfRepeatEndTime);
        }
        _item.repeatEndTime = RoomTypeConverters.stringToLocalDateTime(_tmp_4);
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _item.version = null;
        } else {
          _item.version = _cursor.getLong(_cursorIndexOfVersion);
        }
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_5);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_6);
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfFixedZone);
        _item.fixedZone = _tmp_7 != 0;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfZoneId)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfZoneId);
        }
        _item.zoneId = RoomTypeConverters.stringToZoneId(_tmp_8);
        if (_cursor.isNull(_cursorIndexOfExdates)) {
          _item.exdates = null;
        } else {
          _item.exdates = _cursor.getString(_cursorIndexOfExdates);
        }
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfOverrideOriginalTime)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfOverrideOriginalTime);
        }
        _item.overrideOriginalTime = RoomTypeConverters.stringToLocalDateTime(_tmp_9);
        if (_cursor.isNull(_cursorIndexOfGenerateBy)) {
          _item.generateBy = null;
        } else {
          _item.generateBy = _cursor.getInt(_cursorIndexOfGenerateBy);
        }
        if (_cursor.isNull(_cursorIndexOfPriority)) {
          _item.priority = null;
        } else {
          _item.priority = _cursor.getInt(_cursorIndexOfPriority);
        }
        final int _tmp_10;
        _tmp_10 = _cursor.getInt(_cursorIndexOfLunar);
        _item.lunar = _tmp_10 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this class calls RoomTypeConverters through static methods, so
  // no converter instance has to be supplied.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Maps each RepeatRule constant to its name. This is the exact text written to the repeatRule
  // column and read back by __RepeatRule_stringToEnum, so the two switches must list the same
  // constants.
  private String __RepeatRule_enumToString(final RepeatRule _value) {
    switch (_value) {
      case DAILY: return "DAILY";
      case WEEKLY: return "WEEKLY";
      case MONTHLY: return "MONTHLY";
      case YEARLY: return "YEARLY";
      case WEEKDAY: return "WEEKDAY";
      // Reached by a constant added to RepeatRule but not to this switch. Callers check for null
      // before calling, so only a real unknown constant arrives here.
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Turns stored text back into a RepeatRule. Matching is exact and case-sensitive, so "daily" or
  // text with extra spaces throws rather than mapping.
  private RepeatRule __RepeatRule_stringToEnum(final String _value) {
    switch (_value) {
      case "DAILY": return RepeatRule.DAILY;
      case "WEEKLY": return RepeatRule.WEEKLY;
      case "MONTHLY": return RepeatRule.MONTHLY;
      case "YEARLY": return RepeatRule.YEARLY;
      case "WEEKDAY": return RepeatRule.WEEKDAY;
      // Unknown text throws IllegalArgumentException. Any read that reaches such a row fails as a
      // whole instead of skipping that row.
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
