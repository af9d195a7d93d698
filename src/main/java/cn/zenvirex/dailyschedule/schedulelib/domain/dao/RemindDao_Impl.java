/*
 * Stores and loads reminders in the `reminder` table of a Room database, turning each RemindEntity
 * into one row and back. Writes go through three entity adapters (insert-or-replace, delete by id,
 * update by id) and three shared prepared statements, and each write runs inside its own
 * transaction. Reads take a pooled RoomSQLiteQuery, bind its arguments, walk a Cursor and rebuild
 * entities field by field. Anchor, play style and both timestamps pass through RoomTypeConverters
 * as text in both directions, so the text written on insert must be text the read path can parse
 * back. The only shared state is the database handle plus the adapters and statements built once
 * in the constructor, and every public method asserts that no suspending transaction is active
 * before it touches the database.
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.zenvirex.dailyschedule.schedulelib.data.converter.RoomTypeConverters;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.RemindEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Has no mutable state of its own: the six adapters and statements are created once per instance
 * and reused by every call, all bound to the one database passed to the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RemindDao_Impl implements RemindDao {
  // Database that every adapter and statement is bound to; its beginTransaction,
  // setTransactionSuccessful and endTransaction calls bracket each write below.
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so inserting an entity whose id matches an existing row replaces that
  // row instead of failing with a conflict.
  private final EntityInsertionAdapter<RemindEntity> __insertionAdapterOfRemindEntity;

  // Matches rows only on `id`; every other field of the entity passed in is ignored when deleting.
  private final EntityDeletionOrUpdateAdapter<RemindEntity> __deletionAdapterOfRemindEntity;

  // Uses UPDATE OR ABORT, so a constraint violation aborts the statement and the exception leaves
  // update() before the transaction is marked successful.
  private final EntityDeletionOrUpdateAdapter<RemindEntity> __updateAdapterOfRemindEntity;

  // Reusable statement that removes every reminder of one schedule; used only by
  // deleteByScheduleId.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByScheduleId;

  // Reusable statement that rewrites only the nextRemindTime column of one row; used only by
  // updateNextRemindTime.
  private final SharedSQLiteStatement __preparedStmtOfUpdateNextRemindTime;

  // Reusable statement with no arguments that empties the whole table; used only by deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RemindDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: bind() fills the eight placeholders from one entity each time insert() is
    // called.
    this.__insertionAdapterOfRemindEntity = new EntityInsertionAdapter<RemindEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes placeholder positions 1 to 8 that bind() fills, so adding or
        // reordering a column means changing this string and bind() together.
        return "INSERT OR REPLACE INTO `reminder` (`id`,`scheduleId`,`anchor`,`advanceSeconds`,`playStyle`,`nextRemindTime`,`createdTime`,`updatedTime`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RemindEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.scheduleId);
        // The anchor is stored as the converter's text. A null result is bound as SQL NULL, so
        // bindString only ever receives non-null text.
        final String _tmp = RoomTypeConverters.remindAnchorToString(entity.anchor);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        // advanceSeconds is bound as a long whatever its field width; it is read back below with
        // getInt.
        statement.bindLong(4, entity.advanceSeconds);
        final String _tmp_1 = RoomTypeConverters.customLongPlayStyleToString(entity.playStyle);
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        // nextRemindTime is a boxed Long. Null becomes SQL NULL rather than 0, which keeps the row
        // out of listPendingBefore and findFirstPendingAfter and puts it into
        // listByNullNextRemindTime.
        if (entity.nextRemindTime == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.nextRemindTime);
        }
        // Both timestamps are stored as converter text, and findByScheduleId sorts on this stored
        // value. Its order therefore follows how the converter's text compares, not a parsed date.
        final String _tmp_2 = RoomTypeConverters.localDateTimeToString(entity.createdTime);
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_2);
        }
        final String _tmp_3 = RoomTypeConverters.localDateTimeToString(entity.updatedTime);
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_3);
        }
      }
    };
    // Delete adapter: bind() supplies only the key, so a caller may pass an entity holding nothing
    // but the right id.
    this.__deletionAdapterOfRemindEntity = new EntityDeletionOrUpdateAdapter<RemindEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `reminder` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RemindEntity entity) {
        statement.bindLong(1, entity.id);
      }
    };
    // Update adapter: bind() writes all eight columns and then repeats the id as the WHERE key.
    this.__updateAdapterOfRemindEntity = new EntityDeletionOrUpdateAdapter<RemindEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `id` appears both in SET and in WHERE, and both are bound from the same entity.id, so
        // this path rewrites a row's fields but never moves it to another id.
        return "UPDATE OR ABORT `reminder` SET `id` = ?,`scheduleId` = ?,`anchor` = ?,`advanceSeconds` = ?,`playStyle` = ?,`nextRemindTime` = ?,`createdTime` = ?,`updatedTime` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RemindEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.scheduleId);
        final String _tmp = RoomTypeConverters.remindAnchorToString(entity.anchor);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        statement.bindLong(4, entity.advanceSeconds);
        final String _tmp_1 = RoomTypeConverters.customLongPlayStyleToString(entity.playStyle);
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        if (entity.nextRemindTime == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.nextRemindTime);
        }
        final String _tmp_2 = RoomTypeConverters.localDateTimeToString(entity.createdTime);
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_2);
        }
        final String _tmp_3 = RoomTypeConverters.localDateTimeToString(entity.updatedTime);
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_3);
        }
        // Placeholder 9 is the WHERE key. If no row has this id, the statement changes nothing and
        // update() returns 0.
        statement.bindLong(9, entity.id);
      }
    };
    // Each shared statement hands out its compiled statement through acquire() and takes it back
    // through release(), so every method below pairs the two with try/finally.
    this.__preparedStmtOfDeleteByScheduleId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The single placeholder is bound by deleteByScheduleId after each acquire(), so no
        // argument carries over from an earlier call.
        final String _query = "DELETE FROM reminder WHERE scheduleId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNextRemindTime = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 is the new time, which may be NULL, and placeholder 2 is the row id.
        final String _query = "UPDATE reminder SET nextRemindTime = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause: it removes every row, whatever its schedule or time.
        final String _query = "DELETE FROM reminder";
        return _query;
      }
    };
  }

  // Inserts or replaces one reminder and returns the row id from insertAndReturnId. If the insert
  // throws, setTransactionSuccessful is skipped and endTransaction in finally rolls the change
  // back.
  @Override
  public long insert(@NonNull final RemindEntity reminder) {
    // Fails fast if called while a suspending transaction is active on this thread, before any
    // transaction is opened here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Because of INSERT OR REPLACE, a duplicate id returns the id of the new row that replaced
      // the old one, not an error.
      final long _result = __insertionAdapterOfRemindEntity.insertAndReturnId(reminder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row whose id equals reminder.id and returns how many rows went: 0 if no such row
  // exists.
  @Override
  public int delete(@NonNull final RemindEntity reminder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() binds the id, runs the DELETE and returns the affected count. A count of 0 is a
      // normal result, not an exception.
      final int _total = __deletionAdapterOfRemindEntity.handle(reminder);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites the stored row that has reminder.id and returns the affected count. 0 tells the
  // caller that no such row exists, because update never inserts.
  @Override
  public int update(@NonNull final RemindEntity reminder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A constraint failure under OR ABORT throws here, so setTransactionSuccessful is skipped
      // and the transaction rolls back.
      final int _total = __updateAdapterOfRemindEntity.handle(reminder);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every reminder of one schedule and returns the number removed. For example, a schedule
  // with three reminders returns 3, and an unknown scheduleId returns 0.
  @Override
  public int deleteByScheduleId(final long scheduleId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the outer try, and the outer finally releases it. It
    // therefore goes back for reuse even when the inner transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByScheduleId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, scheduleId);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows the DELETE removed, which becomes this
        // method's result.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByScheduleId.release(_stmt);
    }
  }

  // Sets or clears the next remind time of one reminder. Passing null moves the row out of the
  // pending queries and into listByNullNextRemindTime.
  @Override
  public void updateNextRemindTime(final long id, final Long nextRemindTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNextRemindTime.acquire();
    int _argIndex = 1;
    // Null needs bindNull: passing a null Long to bindLong would unbox it and throw
    // NullPointerException.
    if (nextRemindTime == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, nextRemindTime);
    }
    _argIndex = 2;
    // Placeholder 2 is the WHERE id. It is bound after the time so that it matches the order in
    // the SQL text.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The affected count is dropped, so an id with no row is a silent no-op that callers
        // cannot detect from here.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateNextRemindTime.release(_stmt);
    }
  }

  // Removes all reminders and returns the count removed: 0 on an empty table.
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Runs inside a transaction like the other writes, so a failure partway through leaves the
        // table unchanged.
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

  // Loads one reminder by id, or returns null when no row has that id.
  @Override
  public RemindEntity findById(final long id) {
    final String _sql = "SELECT * FROM reminder WHERE id = ? LIMIT 1";
    // Takes a pooled query with one argument slot. release() in the finally block returns it to
    // the pool on every path.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The cursor must be closed on every path, which the finally block below does, together with
    // releasing the query.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name and throw if a column is missing, so SELECT * must
      // keep all eight names the entity is read from.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleId");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final int _cursorIndexOfAdvanceSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceSeconds");
      final int _cursorIndexOfPlayStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "playStyle");
      final int _cursorIndexOfNextRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRemindTime");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final RemindEntity _result;
      // moveToFirst is false on an empty result, which is how a missing id becomes a null return
      // instead of an exception.
      if (_cursor.moveToFirst()) {
        _result = new RemindEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.scheduleId = _cursor.getLong(_cursorIndexOfScheduleId);
        final String _tmp;
        // A NULL column is passed to the converter as null, so the converter alone decides what a
        // missing anchor turns into.
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAnchor);
        }
        _result.anchor = RoomTypeConverters.stringToRemindAnchor(_tmp);
        _result.advanceSeconds = _cursor.getInt(_cursorIndexOfAdvanceSeconds);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPlayStyle)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPlayStyle);
        }
        _result.playStyle = RoomTypeConverters.stringToCustomLongPlayStyle(_tmp_1);
        // The isNull check keeps a stored NULL as null instead of letting getLong turn it into 0.
        if (_cursor.isNull(_cursorIndexOfNextRemindTime)) {
          _result.nextRemindTime = null;
        } else {
          _result.nextRemindTime = _cursor.getLong(_cursorIndexOfNextRemindTime);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        // Both timestamps are parsed back from text by the same converter that formatted them in
        // the insert and update adapters.
        _result.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _result.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
      } else {
        _result = null;
      }
      // Reached with either a filled entity or null. The finally block still closes the cursor and
      // releases the query before the value leaves.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every reminder in the table, in whatever order SQLite yields, since the query has no
  // ORDER BY.
  @Override
  public List<RemindEntity> listAll() {
    final String _sql = "SELECT * FROM reminder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleId");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final int _cursorIndexOfAdvanceSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceSeconds");
      final int _cursorIndexOfPlayStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "playStyle");
      final int _cursorIndexOfNextRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRemindTime");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      // Presized to the row count. An empty table gives an empty list, never null.
      final List<RemindEntity> _result = new ArrayList<RemindEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once and
      // stops after the last.
      while (_cursor.moveToNext()) {
        final RemindEntity _item;
        _item = new RemindEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.scheduleId = _cursor.getLong(_cursorIndexOfScheduleId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAnchor);
        }
        _item.anchor = RoomTypeConverters.stringToRemindAnchor(_tmp);
        _item.advanceSeconds = _cursor.getInt(_cursorIndexOfAdvanceSeconds);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPlayStyle)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPlayStyle);
        }
        _item.playStyle = RoomTypeConverters.stringToCustomLongPlayStyle(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfNextRemindTime)) {
          _item.nextRemindTime = null;
        } else {
          _item.nextRemindTime = _cursor.getLong(_cursorIndexOfNextRemindTime);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
        // A new entity is built for each row, so no two list elements share an object.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the reminders of one schedule, oldest createdTime first, or an empty list when the
  // schedule has none.
  @Override
  public List<RemindEntity> findByScheduleId(final long scheduleId) {
    // Rows with equal createdTime values have no defined order between them, since the sort has no
    // second key.
    final String _sql = "SELECT * FROM reminder WHERE scheduleId = ? ORDER BY createdTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the only placeholder, the scheduleId in the WHERE clause.
    _statement.bindLong(_argIndex, scheduleId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleId");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final int _cursorIndexOfAdvanceSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceSeconds");
      final int _cursorIndexOfPlayStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "playStyle");
      final int _cursorIndexOfNextRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRemindTime");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final List<RemindEntity> _result = new ArrayList<RemindEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RemindEntity _item;
        _item = new RemindEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.scheduleId = _cursor.getLong(_cursorIndexOfScheduleId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAnchor);
        }
        _item.anchor = RoomTypeConverters.stringToRemindAnchor(_tmp);
        _item.advanceSeconds = _cursor.getInt(_cursorIndexOfAdvanceSeconds);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPlayStyle)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPlayStyle);
        }
        _item.playStyle = RoomTypeConverters.stringToCustomLongPlayStyle(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfNextRemindTime)) {
          _item.nextRemindTime = null;
        } else {
          _item.nextRemindTime = _cursor.getLong(_cursorIndexOfNextRemindTime);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the reminders due at or before maxEpoch, earliest first. For example, stored times
  // 100, 200 and 300 with maxEpoch 200 give [100, 200], and rows whose time is NULL are never
  // included.
  @Override
  public List<RemindEntity> listPendingBefore(final long maxEpoch) {
    // The comparison is inclusive (<=), unlike the strict > in findFirstPendingAfter, so a
    // reminder exactly at maxEpoch counts as due here.
    final String _sql = "SELECT * FROM reminder WHERE nextRemindTime IS NOT NULL AND nextRemindTime <= ? ORDER BY nextRemindTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxEpoch);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleId");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final int _cursorIndexOfAdvanceSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceSeconds");
      final int _cursorIndexOfPlayStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "playStyle");
      final int _cursorIndexOfNextRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRemindTime");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      // An empty list, not null, means nothing is due yet.
      final List<RemindEntity> _result = new ArrayList<RemindEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RemindEntity _item;
        _item = new RemindEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.scheduleId = _cursor.getLong(_cursorIndexOfScheduleId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAnchor);
        }
        _item.anchor = RoomTypeConverters.stringToRemindAnchor(_tmp);
        _item.advanceSeconds = _cursor.getInt(_cursorIndexOfAdvanceSeconds);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPlayStyle)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPlayStyle);
        }
        _item.playStyle = RoomTypeConverters.stringToCustomLongPlayStyle(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfNextRemindTime)) {
          _item.nextRemindTime = null;
        } else {
          _item.nextRemindTime = _cursor.getLong(_cursorIndexOfNextRemindTime);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the single reminder with the earliest time strictly after minEpoch, or null if there
  // is none. With times 100, 200 and 300 and minEpoch 200 it returns the row at 300, so together
  // with listPendingBefore(200) each non-null time falls into exactly one of the two.
  @Override
  public RemindEntity findFirstPendingAfter(final long minEpoch) {
    // If several rows share the earliest later time, LIMIT 1 keeps just one of them, and which one
    // is not fixed by the ORDER BY.
    final String _sql = "SELECT * FROM reminder WHERE nextRemindTime IS NOT NULL AND nextRemindTime > ? ORDER BY nextRemindTime ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, minEpoch);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleId");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final int _cursorIndexOfAdvanceSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceSeconds");
      final int _cursorIndexOfPlayStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "playStyle");
      final int _cursorIndexOfNextRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRemindTime");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      final RemindEntity _result;
      // An empty cursor means no reminder is scheduled after minEpoch, and the method then returns
      // null.
      if (_cursor.moveToFirst()) {
        _result = new RemindEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.scheduleId = _cursor.getLong(_cursorIndexOfScheduleId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAnchor);
        }
        _result.anchor = RoomTypeConverters.stringToRemindAnchor(_tmp);
        _result.advanceSeconds = _cursor.getInt(_cursorIndexOfAdvanceSeconds);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPlayStyle)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPlayStyle);
        }
        _result.playStyle = RoomTypeConverters.stringToCustomLongPlayStyle(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfNextRemindTime)) {
          _result.nextRemindTime = null;
        } else {
          _result.nextRemindTime = _cursor.getLong(_cursorIndexOfNextRemindTime);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _result.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _result.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the reminders with no next remind time: rows that updateNextRemindTime cleared, or
  // rows inserted with a null time. For any time t, these rows plus listPendingBefore(t) and
  // everything after t cover the whole table.
  @Override
  public List<RemindEntity> listByNullNextRemindTime() {
    final String _sql = "SELECT * FROM reminder WHERE nextRemindTime IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleId");
      final int _cursorIndexOfAnchor = CursorUtil.getColumnIndexOrThrow(_cursor, "anchor");
      final int _cursorIndexOfAdvanceSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "advanceSeconds");
      final int _cursorIndexOfPlayStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "playStyle");
      final int _cursorIndexOfNextRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "nextRemindTime");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedTime");
      // An empty list means every reminder currently has a time set.
      final List<RemindEntity> _result = new ArrayList<RemindEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RemindEntity _item;
        _item = new RemindEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.scheduleId = _cursor.getLong(_cursorIndexOfScheduleId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAnchor)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAnchor);
        }
        _item.anchor = RoomTypeConverters.stringToRemindAnchor(_tmp);
        _item.advanceSeconds = _cursor.getInt(_cursorIndexOfAdvanceSeconds);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPlayStyle)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPlayStyle);
        }
        _item.playStyle = RoomTypeConverters.stringToCustomLongPlayStyle(_tmp_1);
        if (_cursor.isNull(_cursorIndexOfNextRemindTime)) {
          _item.nextRemindTime = null;
        } else {
          _item.nextRemindTime = _cursor.getLong(_cursorIndexOfNextRemindTime);
        }
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCreatedTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfCreatedTime);
        }
        _item.createdTime = RoomTypeConverters.stringToLocalDateTime(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedTime)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfUpdatedTime);
        }
        _item.updatedTime = RoomTypeConverters.stringToLocalDateTime(_tmp_3);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: every converter call in this class is a static call on
  // RoomTypeConverters, so no converter instance has to be supplied to the database for it.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
