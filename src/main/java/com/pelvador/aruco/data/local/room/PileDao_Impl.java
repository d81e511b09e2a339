/*
 * Reads and writes PileEntity rows in the piles table through the shared RoomDatabase. Each write
 * (update, upsertAll, deleteByProject) wraps its work in a transaction. Each read binds its
 * arguments into a pooled RoomSQLiteQuery, maps every cursor row to a PileEntity by column name
 * and then releases the query. The adapters and the delete statement are built once in the
 * constructor and reused by every call. Suspend methods hand their work to CoroutinesRoom.execute,
 * so the caller resumes with the result or with the SQL exception.
 */
package com.pelvador.aruco.data.local.room;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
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

import kotlinx.coroutines.flow.Flow;

/**
 * Implements PileDao against the piles table. Every read returns a project's piles in sortOrder,
 * and observeByProject keeps emitting as the table changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PileDao_Impl implements PileDao {
  // Every statement, transaction and query in this class goes through this database, so all calls
  // share its connections and its invalidation tracker.
  private final RoomDatabase __db;

  // Backs update(). Built once, so its compiled UPDATE is reused from call to call.
  private final EntityDeletionOrUpdateAdapter<PileEntity> __updateAdapterOfPileEntity;

  // A compiled DELETE reused across calls. acquire hands out the cached statement when no other
  // call holds it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByProject;

  // Pairs an INSERT adapter with an UPDATE adapter; upsertAll uses it.
  private final EntityUpsertionAdapter<PileEntity> __upsertionAdapterOfPileEntity;

  // No SQL runs here. The adapters compile their statements only when they are first used.
  public PileDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // OR ABORT undoes only the failing statement on a constraint violation and throws, so update()
    // then leaves its transaction without marking it successful.
    this.__updateAdapterOfPileEntity = new EntityDeletionOrUpdateAdapter<PileEntity>(__db) {
      @Override
      protected String createQuery() {
        // An UPDATE never inserts: a pile whose id is not stored changes nothing.
        return "UPDATE OR ABORT `piles` SET `id` = ?,`projectId` = ?,`pileNumber` = ?,`locationLabel` = ?,`pileType` = ?,`pileLengthM` = ?,`pileSpecMm` = ?,`targetLimitMm` = ?,`status` = ?,`sessionId` = ?,`sortOrder` = ?,`syncState` = ?,`anomalyNote` = ?,`updatedAtMillis` = ? WHERE `id` = ?";
      }

      // Every position is bound again on each call, so no value from the previous pile can stay on
      // the shared statement.
      @Override
      protected void bind(final SupportSQLiteStatement statement, final PileEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getProjectId());
        statement.bindString(3, entity.getPileNumber());
        statement.bindString(4, entity.getLocationLabel());
        statement.bindString(5, entity.getPileType());
        statement.bindString(6, entity.getPileLengthM());
        // pileSpecMm is widened to long for the INTEGER column. The readers below read it back
        // with getInt.
        statement.bindLong(7, entity.getPileSpecMm());
        statement.bindDouble(8, entity.getTargetLimitMm());
        statement.bindString(9, entity.getStatus());
        // sessionId and anomalyNote are checked for null because bindString rejects a null
        // argument. All other columns here are NOT NULL.
        if (entity.getSessionId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSessionId());
        }
        statement.bindLong(11, entity.getSortOrder());
        statement.bindString(12, entity.getSyncState());
        if (entity.getAnomalyNote() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAnomalyNote());
        }
        statement.bindLong(14, entity.getUpdatedAtMillis());
        // The key for the WHERE clause comes last, after the fourteen SET values.
        statement.bindString(15, entity.getId());
      }
    };
    // Bound with a project id on each call. It deletes every pile of that project, or nothing if
    // the id matches no row.
    this.__preparedStmtOfDeleteByProject = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM piles WHERE projectId = ?";
        return _query;
      }
    };
    // Upsert tries the plain INSERT first. Only when it fails on the primary key does the adapter
    // run the UPDATE for that row, so other columns of an existing pile are replaced, not merged.
    this.__upsertionAdapterOfPileEntity = new EntityUpsertionAdapter<PileEntity>(new EntityInsertionAdapter<PileEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT INTO `piles` (`id`,`projectId`,`pileNumber`,`locationLabel`,`pileType`,`pileLengthM`,`pileSpecMm`,`targetLimitMm`,`status`,`sessionId`,`sortOrder`,`syncState`,`anomalyNote`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PileEntity entity) {
        // Positions are 1-based and follow the column list above. Session id and anomaly note are
        // the only optional columns and store a null as SQL NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getProjectId());
        statement.bindString(3, entity.getPileNumber());
        statement.bindString(4, entity.getLocationLabel());
        statement.bindString(5, entity.getPileType());
        statement.bindString(6, entity.getPileLengthM());
        statement.bindLong(7, entity.getPileSpecMm());
        statement.bindDouble(8, entity.getTargetLimitMm());
        statement.bindString(9, entity.getStatus());
        if (entity.getSessionId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSessionId());
        }
        statement.bindLong(11, entity.getSortOrder());
        statement.bindString(12, entity.getSyncState());
        if (entity.getAnomalyNote() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAnomalyNote());
        }
        statement.bindLong(14, entity.getUpdatedAtMillis());
      }
    }, new EntityDeletionOrUpdateAdapter<PileEntity>(__db) {
      @Override
      protected String createQuery() {
        // There is no OR ABORT here, but ABORT is SQLite's default conflict action, so this
        // statement behaves like the one behind update().
        return "UPDATE `piles` SET `id` = ?,`projectId` = ?,`pileNumber` = ?,`locationLabel` = ?,`pileType` = ?,`pileLengthM` = ?,`pileSpecMm` = ?,`targetLimitMm` = ?,`status` = ?,`sessionId` = ?,`sortOrder` = ?,`syncState` = ?,`anomalyNote` = ?,`updatedAtMillis` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PileEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getProjectId());
        statement.bindString(3, entity.getPileNumber());
        statement.bindString(4, entity.getLocationLabel());
        statement.bindString(5, entity.getPileType());
        statement.bindString(6, entity.getPileLengthM());
        statement.bindLong(7, entity.getPileSpecMm());
        statement.bindDouble(8, entity.getTargetLimitMm());
        statement.bindString(9, entity.getStatus());
        if (entity.getSessionId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSessionId());
        }
        statement.bindLong(11, entity.getSortOrder());
        statement.bindString(12, entity.getSyncState());
        if (entity.getAnomalyNote() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getAnomalyNote());
        }
        statement.bindLong(14, entity.getUpdatedAtMillis());
        // This is the same id as position 1, so the row keeps its key. The WHERE clause finds the
        // row that the INSERT collided with.
        statement.bindString(15, entity.getId());
      }
    });
  }

  // A pile whose id is not stored leaves the table unchanged and raises no error. The row count
  // returned by handle is discarded.
  @Override
  public Object update(final PileEntity pile, final Continuation<? super Unit> $completion) {
    // true marks this as a write, so Room runs it on its transaction executor, off the caller's
    // thread and in line with other writes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the caller already has a transaction open, this one nests inside it, and the update
        // is committed or rolled back together with the outer work.
        __db.beginTransaction();
        try {
          __updateAdapterOfPileEntity.handle(pile);
          // If handle throws, this line is skipped and endTransaction rolls the update back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<PileEntity> piles,
      final Continuation<? super Unit> $completion) {
    // One transaction for the whole list: either every pile is written or, if one fails, none.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The piles are tried in list order. If an id appears twice, the first copy is inserted
          // and the second hits the key and updates that row, so the last copy wins. An empty list
          // writes nothing and commits an empty transaction.
          __upsertionAdapterOfPileEntity.upsert(piles);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByProject(final String projectId,
      final Continuation<? super Unit> $completion) {
    // Removes rows from piles only. Rows in strike_records are left as they are.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByProject.acquire();
        // Binding happens before the transaction begins. A project id with no piles deletes zero
        // rows and still commits.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, projectId);
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows is returned here but not used.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The compiled statement is shared by every call, so it goes back for reuse even when
          // the delete throws.
          __preparedStmtOfDeleteByProject.release(_stmt);
        }
      }
    }, $completion);
  }

  // Nothing runs until the Flow is collected. It then emits the current list, and a fresh list
  // after every committed write to piles, even writes to another project's piles.
  @Override
  public Flow<List<PileEntity>> observeByProject(final String projectId) {
    // The SQL and ordering are the same as in listByProject, so the observed list and the one-shot
    // list agree.
    final String _sql = "SELECT * FROM piles WHERE projectId = ? ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound once, so every rerun of the Flow uses the same project id.
    _statement.bindString(_argIndex, projectId);
    // The table name tells the invalidation tracker which writes rerun the query. Every rerun
    // reuses the one statement, so it is released in finalize, once the Callable is garbage
    // collected, not after each run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"piles"}, new Callable<List<PileEntity>>() {
      @Override
      public List<PileEntity> call() throws Exception {
        // Each run opens a new cursor, which is closed in finally even if a column lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name on each run, so the column order of SELECT * does not
          // matter. A missing column throws IllegalArgumentException.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pileNumber");
          final int _cursorIndexOfLocationLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "locationLabel");
          final int _cursorIndexOfPileType = CursorUtil.getColumnIndexOrThrow(_cursor, "pileType");
          final int _cursorIndexOfPileLengthM = CursorUtil.getColumnIndexOrThrow(_cursor, "pileLengthM");
          final int _cursorIndexOfPileSpecMm = CursorUtil.getColumnIndexOrThrow(_cursor, "pileSpecMm");
          final int _cursorIndexOfTargetLimitMm = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLimitMm");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAnomalyNote = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyNote");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          // Sized to the row count. Zero rows give an empty list, never null.
          final List<PileEntity> _result = new ArrayList<PileEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PileEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId;
            _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpPileNumber;
            _tmpPileNumber = _cursor.getString(_cursorIndexOfPileNumber);
            final String _tmpLocationLabel;
            _tmpLocationLabel = _cursor.getString(_cursorIndexOfLocationLabel);
            final String _tmpPileType;
            _tmpPileType = _cursor.getString(_cursorIndexOfPileType);
            final String _tmpPileLengthM;
            _tmpPileLengthM = _cursor.getString(_cursorIndexOfPileLengthM);
            final int _tmpPileSpecMm;
            // The getters match the entity field widths: getInt for pileSpecMm and sortOrder, and
            // getLong for updatedAtMillis, so a millisecond timestamp is not cut to 32 bits.
            _tmpPileSpecMm = _cursor.getInt(_cursorIndexOfPileSpecMm);
            final double _tmpTargetLimitMm;
            _tmpTargetLimitMm = _cursor.getDouble(_cursorIndexOfTargetLimitMm);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpSessionId;
            // Only the two nullable columns are tested with isNull; the NOT NULL columns are read
            // directly.
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpAnomalyNote;
            if (_cursor.isNull(_cursorIndexOfAnomalyNote)) {
              _tmpAnomalyNote = null;
            } else {
              _tmpAnomalyNote = _cursor.getString(_cursorIndexOfAnomalyNote);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            // The arguments follow the order of the PileEntity constructor, which is also the
            // table's column order. Adding a field means changing this call, the binds and the
            // schema together.
            _item = new PileEntity(_tmpId,_tmpProjectId,_tmpPileNumber,_tmpLocationLabel,_tmpPileType,_tmpPileLengthM,_tmpPileSpecMm,_tmpTargetLimitMm,_tmpStatus,_tmpSessionId,_tmpSortOrder,_tmpSyncState,_tmpAnomalyNote,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          // Each run builds a new list, so a collector can keep the previous emission unchanged.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A one-shot read. It runs the query once and resumes with the list. An unknown project id gives
  // an empty list.
  @Override
  public Object listByProject(final String projectId,
      final Continuation<? super List<PileEntity>> $completion) {
    final String _sql = "SELECT * FROM piles WHERE projectId = ? ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, projectId);
    // The signal lets a cancelled coroutine stop the running SQLite query instead of waiting for
    // it to finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a read, so it is not forced onto the transaction executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PileEntity>>() {
      @Override
      public List<PileEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pileNumber");
          final int _cursorIndexOfLocationLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "locationLabel");
          final int _cursorIndexOfPileType = CursorUtil.getColumnIndexOrThrow(_cursor, "pileType");
          final int _cursorIndexOfPileLengthM = CursorUtil.getColumnIndexOrThrow(_cursor, "pileLengthM");
          final int _cursorIndexOfPileSpecMm = CursorUtil.getColumnIndexOrThrow(_cursor, "pileSpecMm");
          final int _cursorIndexOfTargetLimitMm = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLimitMm");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAnomalyNote = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyNote");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<PileEntity> _result = new ArrayList<PileEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PileEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId;
            _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpPileNumber;
            _tmpPileNumber = _cursor.getString(_cursorIndexOfPileNumber);
            final String _tmpLocationLabel;
            _tmpLocationLabel = _cursor.getString(_cursorIndexOfLocationLabel);
            final String _tmpPileType;
            _tmpPileType = _cursor.getString(_cursorIndexOfPileType);
            final String _tmpPileLengthM;
            _tmpPileLengthM = _cursor.getString(_cursorIndexOfPileLengthM);
            final int _tmpPileSpecMm;
            _tmpPileSpecMm = _cursor.getInt(_cursorIndexOfPileSpecMm);
            final double _tmpTargetLimitMm;
            _tmpTargetLimitMm = _cursor.getDouble(_cursorIndexOfTargetLimitMm);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpAnomalyNote;
            if (_cursor.isNull(_cursorIndexOfAnomalyNote)) {
              _tmpAnomalyNote = null;
            } else {
              _tmpAnomalyNote = _cursor.getString(_cursorIndexOfAnomalyNote);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new PileEntity(_tmpId,_tmpProjectId,_tmpPileNumber,_tmpLocationLabel,_tmpPileType,_tmpPileLengthM,_tmpPileSpecMm,_tmpTargetLimitMm,_tmpStatus,_tmpSessionId,_tmpSortOrder,_tmpSyncState,_tmpAnomalyNote,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike observeByProject, the query is released right after its single run, in finally,
          // so it returns to the pool even when mapping throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String id, final Continuation<? super PileEntity> $completion) {
    // id is the primary key, so at most one row can match. LIMIT 1 only ends the scan early.
    final String _sql = "SELECT * FROM piles WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PileEntity>() {
      @Override
      public PileEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pileNumber");
          final int _cursorIndexOfLocationLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "locationLabel");
          final int _cursorIndexOfPileType = CursorUtil.getColumnIndexOrThrow(_cursor, "pileType");
          final int _cursorIndexOfPileLengthM = CursorUtil.getColumnIndexOrThrow(_cursor, "pileLengthM");
          final int _cursorIndexOfPileSpecMm = CursorUtil.getColumnIndexOrThrow(_cursor, "pileSpecMm");
          final int _cursorIndexOfTargetLimitMm = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLimitMm");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAnomalyNote = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyNote");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final PileEntity _result;
          // moveToFirst is false when no row matches, and the method then resumes with null
          // instead of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId;
            _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpPileNumber;
            _tmpPileNumber = _cursor.getString(_cursorIndexOfPileNumber);
            final String _tmpLocationLabel;
            _tmpLocationLabel = _cursor.getString(_cursorIndexOfLocationLabel);
            final String _tmpPileType;
            _tmpPileType = _cursor.getString(_cursorIndexOfPileType);
            final String _tmpPileLengthM;
            _tmpPileLengthM = _cursor.getString(_cursorIndexOfPileLengthM);
            final int _tmpPileSpecMm;
            _tmpPileSpecMm = _cursor.getInt(_cursorIndexOfPileSpecMm);
            final double _tmpTargetLimitMm;
            _tmpTargetLimitMm = _cursor.getDouble(_cursorIndexOfTargetLimitMm);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpAnomalyNote;
            if (_cursor.isNull(_cursorIndexOfAnomalyNote)) {
              _tmpAnomalyNote = null;
            } else {
              _tmpAnomalyNote = _cursor.getString(_cursorIndexOfAnomalyNote);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new PileEntity(_tmpId,_tmpProjectId,_tmpPileNumber,_tmpLocationLabel,_tmpPileType,_tmpPileLengthM,_tmpPileSpecMm,_tmpTargetLimitMm,_tmpStatus,_tmpSessionId,_tmpSortOrder,_tmpSyncState,_tmpAnomalyNote,_tmpUpdatedAtMillis);
          } else {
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

  @Override
  public Object search(final String projectId, final String query,
      final Continuation<? super List<PileEntity>> $completion) {
    // query fills three placeholders, so it is bound three times. Binding keeps a % or a quote
    // typed in the search box from changing the SQL.
    final String _sql = "\n"
            + "        SELECT * FROM piles \n"
            + "        WHERE projectId = ? \n"
            + "          AND (? = '' OR pileNumber LIKE '%' || ? || '%' OR locationLabel LIKE '%' || ? || '%')\n"
            + "        ORDER BY sortOrder ASC\n"
            + "        ";
    // The 4 counts the placeholders: projectId once and query three times. For example, query ""
    // makes ? = '' true, so every pile of the project returns in sortOrder. Query "A1" keeps piles
    // whose pileNumber or locationLabel contains A1, such as "A12" or "Block A1". LIKE in SQLite
    // ignores ASCII case by default, so "a1" matches the same piles.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, projectId);
    _argIndex = 2;
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindString(_argIndex, query);
    _argIndex = 4;
    _statement.bindString(_argIndex, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The mapping is the same as in listByProject; only the WHERE clause differs.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PileEntity>>() {
      @Override
      public List<PileEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pileNumber");
          final int _cursorIndexOfLocationLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "locationLabel");
          final int _cursorIndexOfPileType = CursorUtil.getColumnIndexOrThrow(_cursor, "pileType");
          final int _cursorIndexOfPileLengthM = CursorUtil.getColumnIndexOrThrow(_cursor, "pileLengthM");
          final int _cursorIndexOfPileSpecMm = CursorUtil.getColumnIndexOrThrow(_cursor, "pileSpecMm");
          final int _cursorIndexOfTargetLimitMm = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLimitMm");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAnomalyNote = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyNote");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final List<PileEntity> _result = new ArrayList<PileEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PileEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId;
            _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpPileNumber;
            _tmpPileNumber = _cursor.getString(_cursorIndexOfPileNumber);
            final String _tmpLocationLabel;
            _tmpLocationLabel = _cursor.getString(_cursorIndexOfLocationLabel);
            final String _tmpPileType;
            _tmpPileType = _cursor.getString(_cursorIndexOfPileType);
            final String _tmpPileLengthM;
            _tmpPileLengthM = _cursor.getString(_cursorIndexOfPileLengthM);
            final int _tmpPileSpecMm;
            _tmpPileSpecMm = _cursor.getInt(_cursorIndexOfPileSpecMm);
            final double _tmpTargetLimitMm;
            _tmpTargetLimitMm = _cursor.getDouble(_cursorIndexOfTargetLimitMm);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpAnomalyNote;
            if (_cursor.isNull(_cursorIndexOfAnomalyNote)) {
              _tmpAnomalyNote = null;
            } else {
              _tmpAnomalyNote = _cursor.getString(_cursorIndexOfAnomalyNote);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _item = new PileEntity(_tmpId,_tmpProjectId,_tmpPileNumber,_tmpLocationLabel,_tmpPileType,_tmpPileLengthM,_tmpPileSpecMm,_tmpTargetLimitMm,_tmpStatus,_tmpSessionId,_tmpSortOrder,_tmpSyncState,_tmpAnomalyNote,_tmpUpdatedAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resumes with the pile of lowest sortOrder among the project's piles whose status equals the
  // given text, or with null when none does. The status is compared with =, so case and spacing
  // must match exactly.
  @Override
  public Object firstWithStatus(final String projectId, final String status,
      final Continuation<? super PileEntity> $completion) {
    final String _sql = "SELECT * FROM piles WHERE projectId = ? AND status = ? ORDER BY sortOrder ASC LIMIT 1";
    // The two arguments are the project id at position 1 and the status at position 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, projectId);
    _argIndex = 2;
    _statement.bindString(_argIndex, status);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PileEntity>() {
      @Override
      public PileEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
          final int _cursorIndexOfPileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pileNumber");
          final int _cursorIndexOfLocationLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "locationLabel");
          final int _cursorIndexOfPileType = CursorUtil.getColumnIndexOrThrow(_cursor, "pileType");
          final int _cursorIndexOfPileLengthM = CursorUtil.getColumnIndexOrThrow(_cursor, "pileLengthM");
          final int _cursorIndexOfPileSpecMm = CursorUtil.getColumnIndexOrThrow(_cursor, "pileSpecMm");
          final int _cursorIndexOfTargetLimitMm = CursorUtil.getColumnIndexOrThrow(_cursor, "targetLimitMm");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAnomalyNote = CursorUtil.getColumnIndexOrThrow(_cursor, "anomalyNote");
          final int _cursorIndexOfUpdatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAtMillis");
          final PileEntity _result;
          // When several piles share the status, LIMIT 1 leaves only the first in sortOrder to be
          // mapped.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProjectId;
            _tmpProjectId = _cursor.getString(_cursorIndexOfProjectId);
            final String _tmpPileNumber;
            _tmpPileNumber = _cursor.getString(_cursorIndexOfPileNumber);
            final String _tmpLocationLabel;
            _tmpLocationLabel = _cursor.getString(_cursorIndexOfLocationLabel);
            final String _tmpPileType;
            _tmpPileType = _cursor.getString(_cursorIndexOfPileType);
            final String _tmpPileLengthM;
            _tmpPileLengthM = _cursor.getString(_cursorIndexOfPileLengthM);
            final int _tmpPileSpecMm;
            _tmpPileSpecMm = _cursor.getInt(_cursorIndexOfPileSpecMm);
            final double _tmpTargetLimitMm;
            _tmpTargetLimitMm = _cursor.getDouble(_cursorIndexOfTargetLimitMm);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final String _tmpAnomalyNote;
            if (_cursor.isNull(_cursorIndexOfAnomalyNote)) {
              _tmpAnomalyNote = null;
            } else {
              _tmpAnomalyNote = _cursor.getString(_cursorIndexOfAnomalyNote);
            }
            final long _tmpUpdatedAtMillis;
            _tmpUpdatedAtMillis = _cursor.getLong(_cursorIndexOfUpdatedAtMillis);
            _result = new PileEntity(_tmpId,_tmpProjectId,_tmpPileNumber,_tmpLocationLabel,_tmpPileType,_tmpPileLengthM,_tmpPileSpecMm,_tmpTargetLimitMm,_tmpStatus,_tmpSessionId,_tmpSortOrder,_tmpSyncState,_tmpAnomalyNote,_tmpUpdatedAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally, like the other one-shot reads, whether a pile was found or not.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every PileEntity property maps directly to a TEXT, INTEGER or REAL column.
  // PelvadorDatabase_Impl records this list for PileDao.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
