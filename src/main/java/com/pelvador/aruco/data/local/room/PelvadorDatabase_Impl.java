/*
 * Creates, checks and opens the SQLite file behind the projects, piles and strike_records tables,
 * and hands out the DAO objects that read and write them. RoomOpenHelper drives the delegate
 * below. A new file gets createAllTables and then onCreate. An existing file gets
 * onValidateSchema. Both then reach onOpen, which passes the database to the invalidation tracker
 * so observed queries can rerun. The tracker watches the same three tables that createAllTables
 * makes and clearAllTables empties. DAOs are built lazily, one of each per database instance, and
 * all of them share this instance's connection and transactions.
 */
package com.pelvador.aruco.data.local.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements PelvadorDatabase. Room.databaseBuilder loads this class by name, creates the three
 * tables on first open and checks on every later open that the stored schema still matches the
 * entities.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PelvadorDatabase_Impl extends PelvadorDatabase {
  // Null until projectDao() is first called. The field is volatile, so a thread that reads it
  // without the lock sees either null or a fully built DAO, never a half-built one.
  private volatile ProjectDao _projectDao;

  // Follows the same lazy, lock-guarded pattern as _projectDao; pileDao() fills it.
  private volatile PileDao _pileDao;

  // Follows the same lazy, lock-guarded pattern; strikeRecordDao() fills it.
  private volatile StrikeRecordDao _strikeRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 is the schema version. The first string after the delegate must equal the hash that
    // createAllTables writes into room_master_table. When the stored hash differs and the version
    // is unchanged, the open fails instead of reading rows laid out differently.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Column names and order follow the entity fields, which the INSERT statements of the DAO
        // implementations list one to one. Non-null Kotlin fields are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `projectName` TEXT NOT NULL, `workArea` TEXT NOT NULL, `scheduledDate` TEXT NOT NULL, `inspector` TEXT NOT NULL, `operator` TEXT NOT NULL, `constructionLocation` TEXT NOT NULL, `constructionMethod` TEXT NOT NULL, `hammerType` TEXT NOT NULL, `hammerWeightTon` TEXT NOT NULL, `dropHeightM` TEXT NOT NULL, `defaultTargetLimitMm` REAL NOT NULL, `defaultPileSpecMm` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // projectId is plain TEXT with no foreign key, so SQLite itself does not link a pile to
        // its project. Callers keep that link, and PileDao.deleteByProject removes a project's
        // piles explicitly.
        db.execSQL("CREATE TABLE IF NOT EXISTS `piles` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `pileNumber` TEXT NOT NULL, `locationLabel` TEXT NOT NULL, `pileType` TEXT NOT NULL, `pileLengthM` TEXT NOT NULL, `pileSpecMm` INTEGER NOT NULL, `targetLimitMm` REAL NOT NULL, `status` TEXT NOT NULL, `sessionId` TEXT, `sortOrder` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `anomalyNote` TEXT, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // A strike record refers to its pile and session only through plain TEXT columns.
        // blowIndex and the two set values are NOT NULL, while reboundMm, videoPath and
        // anomalyFlags may be absent.
        db.execSQL("CREATE TABLE IF NOT EXISTS `strike_records` (`id` TEXT NOT NULL, `pileId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `blowIndex` INTEGER NOT NULL, `netSetMm` REAL NOT NULL, `cumulativeSetMm` REAL NOT NULL, `reboundMm` REAL, `videoPath` TEXT, `anomalyFlags` TEXT, `syncState` TEXT NOT NULL, `recordedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The identity hash stored here is compared with the one passed to RoomOpenHelper below on
        // every open. A schema change without a new hash and a version bump fails that check.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed primary key keeps exactly one row in room_master_table, so
        // running this again replaces the hash instead of adding a second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '14f6baa5f23c7f6aafbe35ff7309e1b4')");
      }

      // The tables are dropped before the callbacks are told, so an onDestructiveMigration
      // callback already sees them gone.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `projects`");
        db.execSQL("DROP TABLE IF EXISTS `piles`");
        db.execSQL("DROP TABLE IF EXISTS `strike_records`");
        // mCallbacks may be null when no callback was registered, which is why it is checked
        // before the loop; onCreate and onOpen use the same guard.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a new file, so a callback can already write into the three
      // tables.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set first, so the instance counts as open before the tracker and the
        // callbacks use it.
        mDatabase = db;
        // Installs the triggers that let observeByProject's Flow emit again after a write.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Drops FTS sync triggers before a migration. None of the three tables is an FTS table.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty because no FTS tables or views are declared, so nothing has to be restored
      // after a migration.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Checks the tables in a fixed order and returns at the first one that differs, so a
      // mismatch in projects hides any mismatch in piles or strike_records.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each table read back from SQLite must equal what the entity describes: same columns,
        // types, nullability and primary key position.
        final HashMap<String, TableInfo.Column> _columnsProjects = new HashMap<String, TableInfo.Column>(15);
        // Primary key position 1 marks id as the only key column, and every other column has 0.
        // The type, the NOT NULL flag and the null default must match what SQLite reports for the
        // CREATE statement above, or equals fails.
        _columnsProjects.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("projectName", new TableInfo.Column("projectName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("workArea", new TableInfo.Column("workArea", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("scheduledDate", new TableInfo.Column("scheduledDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("inspector", new TableInfo.Column("inspector", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("operator", new TableInfo.Column("operator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("constructionLocation", new TableInfo.Column("constructionLocation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("constructionMethod", new TableInfo.Column("constructionMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("hammerType", new TableInfo.Column("hammerType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("hammerWeightTon", new TableInfo.Column("hammerWeightTon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("dropHeightM", new TableInfo.Column("dropHeightM", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("defaultTargetLimitMm", new TableInfo.Column("defaultTargetLimitMm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("defaultPileSpecMm", new TableInfo.Column("defaultPileSpecMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProjects.put("createdAtMillis", new TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because the entities declare no foreign keys or indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProjects = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProjects = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProjects = new TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects);
        final TableInfo _existingProjects = TableInfo.read(db, "projects");
        // On a mismatch the result carries the expected and the found table, so the failed open
        // names the entity and shows which column differs.
        if (!_infoProjects.equals(_existingProjects)) {
          return new RoomOpenHelper.ValidationResult(false, "projects(com.pelvador.aruco.data.local.room.ProjectEntity).\n"
                  + " Expected:\n" + _infoProjects + "\n"
                  + " Found:\n" + _existingProjects);
        }
        // Runs the same check for piles. sessionId and anomalyNote are the only nullable columns,
        // matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsPiles = new HashMap<String, TableInfo.Column>(14);
        _columnsPiles.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("pileNumber", new TableInfo.Column("pileNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("locationLabel", new TableInfo.Column("locationLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("pileType", new TableInfo.Column("pileType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("pileLengthM", new TableInfo.Column("pileLengthM", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("pileSpecMm", new TableInfo.Column("pileSpecMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("targetLimitMm", new TableInfo.Column("targetLimitMm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("anomalyNote", new TableInfo.Column("anomalyNote", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPiles.put("updatedAtMillis", new TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPiles = new TableInfo("piles", _columnsPiles, _foreignKeysPiles, _indicesPiles);
        final TableInfo _existingPiles = TableInfo.read(db, "piles");
        if (!_infoPiles.equals(_existingPiles)) {
          return new RoomOpenHelper.ValidationResult(false, "piles(com.pelvador.aruco.data.local.room.PileEntity).\n"
                  + " Expected:\n" + _infoPiles + "\n"
                  + " Found:\n" + _existingPiles);
        }
        // Runs the check for strike_records. Here reboundMm, videoPath and anomalyFlags are the
        // nullable columns.
        final HashMap<String, TableInfo.Column> _columnsStrikeRecords = new HashMap<String, TableInfo.Column>(11);
        _columnsStrikeRecords.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("pileId", new TableInfo.Column("pileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("blowIndex", new TableInfo.Column("blowIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("netSetMm", new TableInfo.Column("netSetMm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("cumulativeSetMm", new TableInfo.Column("cumulativeSetMm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("reboundMm", new TableInfo.Column("reboundMm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("videoPath", new TableInfo.Column("videoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("anomalyFlags", new TableInfo.Column("anomalyFlags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStrikeRecords.put("recordedAtMillis", new TableInfo.Column("recordedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStrikeRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStrikeRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStrikeRecords = new TableInfo("strike_records", _columnsStrikeRecords, _foreignKeysStrikeRecords, _indicesStrikeRecords);
        final TableInfo _existingStrikeRecords = TableInfo.read(db, "strike_records");
        if (!_infoStrikeRecords.equals(_existingStrikeRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "strike_records(com.pelvador.aruco.data.local.room.StrikeRecordEntity).\n"
                  + " Expected:\n" + _infoStrikeRecords + "\n"
                  + " Found:\n" + _existingStrikeRecords);
        }
        // This point is reached only when all three tables match. true lets the open go on to
        // onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "14f6baa5f23c7f6aafbe35ff7309e1b4", "ee9355daa955da82a825a24b304e2161");
    // The file name comes from config.name. A null name gives an in-memory database, which is lost
    // when the helper closes.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory supplied by the builder chooses the SQLite implementation; this class only
    // provides the name and the callback.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only writes to these three table names mark queries stale. No shadow tables or views are
    // registered.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "projects","piles","strike_records");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries,
    // because the deletes and the VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three DELETEs commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `projects`");
      _db.execSQL("DELETE FROM `piles`");
      _db.execSQL("DELETE FROM `strike_records`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM make the deleted rows leave the database file too, not only
      // the tables.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If clearAllTables runs inside an outer
      // transaction, endTransaction leaves that transaction open and the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes it needs. PileDao_Impl reports an empty
    // list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ProjectDao.class, ProjectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PileDao.class, PileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StrikeRecordDao.class, StrikeRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Empty because the database declares no auto-migrations: version 1 has nothing to migrate
  // from.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns a new, empty list on every call, matching the empty spec set above.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Each DAO is built once, on first use. The volatile field plus the second check inside the
  // lock keeps two threads from building two instances.
  @Override
  public ProjectDao projectDao() {
    // Once the DAO exists, this path returns it without taking the lock.
    if (_projectDao != null) {
      return _projectDao;
    } else {
      // All three getters lock the same database object, so building one DAO briefly delays the
      // first call to the others.
      synchronized(this) {
        if(_projectDao == null) {
          _projectDao = new ProjectDao_Impl(this);
        }
        return _projectDao;
      }
    }
  }

  @Override
  public PileDao pileDao() {
    if (_pileDao != null) {
      return _pileDao;
    } else {
      synchronized(this) {
        if(_pileDao == null) {
          _pileDao = new PileDao_Impl(this);
        }
        return _pileDao;
      }
    }
  }

  @Override
  public StrikeRecordDao strikeRecordDao() {
    if (_strikeRecordDao != null) {
      return _strikeRecordDao;
    } else {
      synchronized(this) {
        if(_strikeRecordDao == null) {
          _strikeRecordDao = new StrikeRecordDao_Impl(this);
        }
        return _strikeRecordDao;
      }
    }
  }
}
