/*
 * Maps rows of the projects table to ProjectEntity objects, and back, for the ProjectDao
 * interface. Writes go through one insertion adapter built in the constructor, and its SQL and its
 * bind method must match column for column. Reads bind a parameter into a pooled query, run it off
 * the caller's coroutine through CoroutinesRoom, and rebuild an entity from the first cursor row.
 * Every method suspends through its Continuation argument. Every read releases its cursor and
 * pooled statement in a finally block, so they are freed even when mapping throws.
 */
package com.pelvador.aruco.data.local.room;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProjectDao_Impl implements ProjectDao {
  // Database shared by the insertion adapter and by every query in this class.
  private final RoomDatabase __db;

  // Built once per DAO instance and reused for every upsert.
  private final EntityInsertionAdapter<ProjectEntity> __insertionAdapterOfProjectEntity;

  public ProjectDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is tied to __db, so its statement comes from the same database the queries read
    // from.
    this.__insertionAdapterOfProjectEntity = new EntityInsertionAdapter<ProjectEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE makes this an upsert. In SQLite, a row that would break a primary key
        // or unique constraint is deleted first and the new row is then inserted. Saving the same
        // project twice therefore leaves one row holding the newer values. The 15 placeholders are
        // filled by bind in the listed column order.
        return "INSERT OR REPLACE INTO `projects` (`id`,`projectName`,`workArea`,`scheduledDate`,`inspector`,`operator`,`constructionLocation`,`constructionMethod`,`hammerType`,`hammerWeightTon`,`dropHeightM`,`defaultTargetLimitMm`,`defaultPileSpecMm`,`syncState`,`createdAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ProjectEntity entity) {
        // Placeholder numbers start at 1 and follow the column list in createQuery exactly, so
        // adding or moving a column means changing both places. None of these fields has a null
        // branch, so each getter is expected to return a value.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getProjectName());
        statement.bindString(3, entity.getWorkArea());
        statement.bindString(4, entity.getScheduledDate());
        statement.bindString(5, entity.getInspector());
        statement.bindString(6, entity.getOperator());
        statement.bindString(7, entity.getConstructionLocation());
        statement.bindString(8, entity.getConstructionMethod());
        statement.bindString(9, entity.getHammerType());
        // Hammer weight and drop height are stored as text: whatever string the entity holds is
        // written unchanged, with no numeric conversion.
        statement.bindString(10, entity.getHammerWeightTon());
        statement.bindString(11, entity.getDropHeightM());
        // The target limit goes in as a REAL and the pile spec as an INTEGER. createdAtMillis
        // below is also an integer, and the date query sorts on it.
        statement.bindDouble(12, entity.getDefaultTargetLimitMm());
        statement.bindLong(13, entity.getDefaultPileSpecMm());
        statement.bindString(14, entity.getSyncState());
        statement.bindLong(15, entity.getCreatedAtMillis());
      }
    };
  }

  @Override
  public Object upsert(final ProjectEntity project, final Continuation<? super Unit> $completion) {
    // The second argument tells CoroutinesRoom to run the block as a write transaction off the
    // caller's thread. The call suspends until the block completes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // setTransactionSuccessful runs only after insert returns. If insert throws,
        // endTransaction in the finally block rolls the write back instead of committing it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfProjectEntity.insert(project);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object latestProjectForDate(final String date,
      final Continuation<? super ProjectEntity> $completion) {
    // The match is exact string equality on scheduledDate, so the caller's date must use the same
    // format as the stored one. Example: two rows for the same date created at 1000 and 2000 ms
    // sort with 2000 first, and LIMIT 1 returns that row. With equal timestamps, the pick is left
    // to SQLite.
    final String _sql = "SELECT * FROM projects WHERE scheduledDate = ? ORDER BY createdAtMillis DESC LIMIT 1";
    // Pooled query sized for one bind argument; the finally block below returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, date);
    // This signal lets cancellation of the calling coroutine reach the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProjectEntity>() {
      @Override
      public ProjectEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved by name before any row is read. A schema missing one of
          // these columns throws here even when no row matches.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectName = CursorUtil.getColumnIndexOrThrow(_cursor, "projectName");
          final int _cursorIndexOfWorkArea = CursorUtil.getColumnIndexOrThrow(_cursor, "workArea");
          final int _cursorIndexOfScheduledDate = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledDate");
          final int _cursorIndexOfInspector = CursorUtil.getColumnIndexOrThrow(_cursor, "inspector");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfConstructionLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "constructionLocation");
          final int _cursorIndexOfConstructionMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "constructionMethod");
          final int _cursorIndexOfHammerType = CursorUtil.getColumnIndexOrThrow(_cursor, "hammerType");
          final int _cursorIndexOfHammerWeightTon = CursorUtil.getColumnIndexOrThrow(_cursor, "hammerWeightTon");
          final int _cursorIndexOfDropHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "dropHeightM");
          final int _cursorIndexOfDefaultTargetLimitMm = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultTargetLimitMm");
          final int _cursorIndexOfDefaultPileSpecMm = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultPileSpecMm");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final ProjectEntity _result;
          // moveToFirst is false on an empty result, which makes "no project for this date" a null
          // return rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectName;
            _tmpProjectName = _cursor.getString(_cursorIndexOfProjectName);
            final String _tmpWorkArea;
            _tmpWorkArea = _cursor.getString(_cursorIndexOfWorkArea);
            final String _tmpScheduledDate;
            _tmpScheduledDate = _cursor.getString(_cursorIndexOfScheduledDate);
            final String _tmpInspector;
            _tmpInspector = _cursor.getString(_cursorIndexOfInspector);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final String _tmpConstructionLocation;
            _tmpConstructionLocation = _cursor.getString(_cursorIndexOfConstructionLocation);
            final String _tmpConstructionMethod;
            _tmpConstructionMethod = _cursor.getString(_cursorIndexOfConstructionMethod);
            final String _tmpHammerType;
            _tmpHammerType = _cursor.getString(_cursorIndexOfHammerType);
            final String _tmpHammerWeightTon;
            _tmpHammerWeightTon = _cursor.getString(_cursorIndexOfHammerWeightTon);
            final String _tmpDropHeightM;
            _tmpDropHeightM = _cursor.getString(_cursorIndexOfDropHeightM);
            final double _tmpDefaultTargetLimitMm;
            _tmpDefaultTargetLimitMm = _cursor.getDouble(_cursorIndexOfDefaultTargetLimitMm);
            final int _tmpDefaultPileSpecMm;
            // Read with getInt to fit the entity's int field; the same column is written with
            // bindLong.
            _tmpDefaultPileSpecMm = _cursor.getInt(_cursorIndexOfDefaultPileSpecMm);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            // The constructor arguments follow the same 15-column order as the insert, so a
            // reordered entity field must be changed here too.
            _result = new ProjectEntity(_tmpId,_tmpProjectName,_tmpWorkArea,_tmpScheduledDate,_tmpInspector,_tmpOperator,_tmpConstructionLocation,_tmpConstructionMethod,_tmpHammerType,_tmpHammerWeightTon,_tmpDropHeightM,_tmpDefaultTargetLimitMm,_tmpDefaultPileSpecMm,_tmpSyncState,_tmpCreatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled statement released on both the return path and the
          // throw path. Without the release, the query object would stay out of the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String id, final Continuation<? super ProjectEntity> $completion) {
    // There is no LIMIT here. If more than one row matched, only the first row the cursor yields
    // would be mapped.
    final String _sql = "SELECT * FROM projects WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProjectEntity>() {
      @Override
      public ProjectEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectName = CursorUtil.getColumnIndexOrThrow(_cursor, "projectName");
          final int _cursorIndexOfWorkArea = CursorUtil.getColumnIndexOrThrow(_cursor, "workArea");
          final int _cursorIndexOfScheduledDate = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledDate");
          final int _cursorIndexOfInspector = CursorUtil.getColumnIndexOrThrow(_cursor, "inspector");
          final int _cursorIndexOfOperator = CursorUtil.getColumnIndexOrThrow(_cursor, "operator");
          final int _cursorIndexOfConstructionLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "constructionLocation");
          final int _cursorIndexOfConstructionMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "constructionMethod");
          final int _cursorIndexOfHammerType = CursorUtil.getColumnIndexOrThrow(_cursor, "hammerType");
          final int _cursorIndexOfHammerWeightTon = CursorUtil.getColumnIndexOrThrow(_cursor, "hammerWeightTon");
          final int _cursorIndexOfDropHeightM = CursorUtil.getColumnIndexOrThrow(_cursor, "dropHeightM");
          final int _cursorIndexOfDefaultTargetLimitMm = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultTargetLimitMm");
          final int _cursorIndexOfDefaultPileSpecMm = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultPileSpecMm");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMillis");
          final ProjectEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectName;
            _tmpProjectName = _cursor.getString(_cursorIndexOfProjectName);
            final String _tmpWorkArea;
            _tmpWorkArea = _cursor.getString(_cursorIndexOfWorkArea);
            final String _tmpScheduledDate;
            _tmpScheduledDate = _cursor.getString(_cursorIndexOfScheduledDate);
            final String _tmpInspector;
            _tmpInspector = _cursor.getString(_cursorIndexOfInspector);
            final String _tmpOperator;
            _tmpOperator = _cursor.getString(_cursorIndexOfOperator);
            final String _tmpConstructionLocation;
            _tmpConstructionLocation = _cursor.getString(_cursorIndexOfConstructionLocation);
            final String _tmpConstructionMethod;
            _tmpConstructionMethod = _cursor.getString(_cursorIndexOfConstructionMethod);
            final String _tmpHammerType;
            _tmpHammerType = _cursor.getString(_cursorIndexOfHammerType);
            final String _tmpHammerWeightTon;
            _tmpHammerWeightTon = _cursor.getString(_cursorIndexOfHammerWeightTon);
            final String _tmpDropHeightM;
            _tmpDropHeightM = _cursor.getString(_cursorIndexOfDropHeightM);
            final double _tmpDefaultTargetLimitMm;
            _tmpDefaultTargetLimitMm = _cursor.getDouble(_cursorIndexOfDefaultTargetLimitMm);
            final int _tmpDefaultPileSpecMm;
            _tmpDefaultPileSpecMm = _cursor.getInt(_cursorIndexOfDefaultPileSpecMm);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _result = new ProjectEntity(_tmpId,_tmpProjectName,_tmpWorkArea,_tmpScheduledDate,_tmpInspector,_tmpOperator,_tmpConstructionLocation,_tmpConstructionMethod,_tmpHammerType,_tmpHammerWeightTon,_tmpDropHeightM,_tmpDefaultTargetLimitMm,_tmpDefaultPileSpecMm,_tmpSyncState,_tmpCreatedAtMillis);
          } else {
            // An unknown id gives null, the same way an empty date lookup does.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every column maps directly to a String or a primitive, so no type converters are
  // needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
