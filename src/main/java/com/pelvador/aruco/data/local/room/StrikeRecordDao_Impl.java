/*
 * Stores and reads per-blow strike records in the strike_records table for the StrikeRecordDao
 * interface. The constructor builds two reusable statements on the shared database: an upsert
 * adapter, and a delete that removes the newest record for one pile and session. Writes run as
 * transactions through CoroutinesRoom, while listForPile maps every row for a pile into entities
 * ordered by blow index. Three columns are nullable, and both the bind path and the read path
 * branch on null for them, so an absent value stays null instead of turning into zero or an empty
 * string.
 */
package com.pelvador.aruco.data.local.room;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StrikeRecordDao_Impl implements StrikeRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StrikeRecordEntity> __insertionAdapterOfStrikeRecordEntity;

  // Compiled once and handed out through acquire and release, so the same statement serves every
  // delete call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteLastForSession;

  public StrikeRecordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStrikeRecordEntity = new EntityInsertionAdapter<StrikeRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE: a record whose primary key or unique value clashes with an existing
        // row replaces that row, so saving it again overwrites it rather than adding a duplicate.
        return "INSERT OR REPLACE INTO `strike_records` (`id`,`pileId`,`sessionId`,`blowIndex`,`netSetMm`,`cumulativeSetMm`,`reboundMm`,`videoPath`,`anomalyFlags`,`syncState`,`recordedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final StrikeRecordEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPileId());
        statement.bindString(3, entity.getSessionId());
        statement.bindLong(4, entity.getBlowIndex());
        statement.bindDouble(5, entity.getNetSetMm());
        statement.bindDouble(6, entity.getCumulativeSetMm());
        // bindNull keeps an absent rebound as SQL NULL rather than 0.0, so listForPile gets null
        // back. Video path and anomaly flags below follow the same pattern.
        if (entity.getReboundMm() == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.getReboundMm());
        }
        if (entity.getVideoPath() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getVideoPath());
        }
        if (entity.getAnomalyFlags() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getAnomalyFlags());
        }
        statement.bindString(10, entity.getSyncState());
        statement.bindLong(11, entity.getRecordedAtMillis());
      }
    };
    this.__preparedStmtOfDeleteLastForSession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery picks a single id, so at most one row per call is removed. Example: for
        // blows indexed 1, 2 and 3 in one pile and session, the row with index 3 goes. If two rows
        // both have index 3, recorded at 500 and 700 ms, the 700 one goes.
        final String _query = "DELETE FROM strike_records WHERE id = (SELECT id FROM strike_records WHERE pileId = ? AND sessionId = ? ORDER BY blowIndex DESC, recordedAtMillis DESC LIMIT 1)";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final StrikeRecordEntity record,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfStrikeRecordEntity.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteLastForSession(final String pileId, final String sessionId,
      final Continuation<? super Unit> $completion) {
    // The newest blow is the one with the highest index. recordedAtMillis only breaks a tie
    // between rows saved under the same index. No matching row deletes nothing.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLastForSession.acquire();
        int _argIndex = 1;
        // Argument 1 fills pileId and argument 2 fills sessionId in the subquery. Swapping them
        // would match a different pile and session, or none.
        _stmt.bindString(_argIndex, pileId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            // setTransactionSuccessful is reached only if the delete returns. A throw skips it,
            // and endTransaction then rolls the delete back.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The statement is shared between calls and goes back for reuse even if the delete
          // throws.
          __preparedStmtOfDeleteLastForSession.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object listForPile(final String pileId,
      final Continuation<? super List<StrikeRecordEntity>> $completion) {
    // Records from every session of the pile come back together, sorted by blow index only. Rows
    // from different sessions that share an index therefore sit side by side in no defined order.
    final String _sql = "SELECT * FROM strike_records WHERE pileId = ? ORDER BY blowIndex ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, pileId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StrikeRecordEntity>>() {
      @Override
      public List<StrikeRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPileId = CursorUtil.getColumnIndexOrThrow(_cursor, "pileId");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfBlowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "blowIndex");
          final int _cursorIndexOfNetSetMm = CursorUtil.getColumnIndexOrThrow(_cursor, "netSetMm");
          final int _cursorIndexOfCumulativeSetMm = CursorUtil.getColumnIndexOrThrow(_cursor, "cumulativeSetMm");
          final int _cursorIndexOfReboundMm = CursorUtil.getColumnIndexOrThrow(_cursor, "reboundMm");
          final int _cursorIndexOfVideoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoPath");
          final int _cursorIndexOfAnomalyFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyFlags");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfRecordedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "recordedAtMillis");
          // The list is sized from the row count up front. A pile with no records yields an empty
          // list, never null.
          final List<StrikeRecordEntity> _result = new ArrayList<StrikeRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StrikeRecordEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpPileId;
            _tmpPileId = _cursor.getString(_cursorIndexOfPileId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final int _tmpBlowIndex;
            _tmpBlowIndex = _cursor.getInt(_cursorIndexOfBlowIndex);
            final double _tmpNetSetMm;
            _tmpNetSetMm = _cursor.getDouble(_cursorIndexOfNetSetMm);
            final double _tmpCumulativeSetMm;
            _tmpCumulativeSetMm = _cursor.getDouble(_cursorIndexOfCumulativeSetMm);
            final Double _tmpReboundMm;
            // The isNull check turns SQL NULL into a Java null for the boxed Double instead of
            // relying on getDouble for a NULL column. The same check guards video path and anomaly
            // flags below.
            if (_cursor.isNull(_cursorIndexOfReboundMm)) {
              _tmpReboundMm = null;
            } else {
              _tmpReboundMm = _cursor.getDouble(_cursorIndexOfReboundMm);
            }
            final String _tmpVideoPath;
            if (_cursor.isNull(_cursorIndexOfVideoPath)) {
              _tmpVideoPath = null;
            } else {
              _tmpVideoPath = _cursor.getString(_cursorIndexOfVideoPath);
            }
            final String _tmpAnomalyFlags;
            if (_cursor.isNull(_cursorIndexOfAnomalyFlags)) {
              _tmpAnomalyFlags = null;
            } else {
              _tmpAnomalyFlags = _cursor.getString(_cursorIndexOfAnomalyFlags);
            }
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final long _tmpRecordedAtMillis;
            _tmpRecordedAtMillis = _cursor.getLong(_cursorIndexOfRecordedAtMillis);
            _item = new StrikeRecordEntity(_tmpId,_tmpPileId,_tmpSessionId,_tmpBlowIndex,_tmpNetSetMm,_tmpCumulativeSetMm,_tmpReboundMm,_tmpVideoPath,_tmpAnomalyFlags,_tmpSyncState,_tmpRecordedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and the pooled query are released whether mapping finishes or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every column is a String or a primitive or boxed number that maps directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
