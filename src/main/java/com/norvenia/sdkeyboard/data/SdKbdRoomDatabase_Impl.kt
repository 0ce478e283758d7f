/*
 * Sets up the SQLite schema behind SdKbdRoomDatabase and hands out its SelfieDao. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates the four tables, checks them against the shape the
 * entities expect, and turns on foreign keys on each open. With foreign keys on, deleting a selfie
 * cascades to its packs, and deleting a pack cascades to its processed selfies. The invalidation
 * tracker lists the same four tables, which is how the LiveData queries in SelfieDao learn to
 * re-run after writes. clearAllTables empties everything in one transaction and then compacts the
 * file.
 */
package com.norvenia.sdkeyboard.data

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

class SdKbdRoomDatabase_Impl : SdKbdRoomDatabase() {
  /**
   * One SelfieDao per database, built on the first selfieDao() call; Kotlin's default lazy is
   * synchronized, so concurrent first calls get the same instance.
   */
  private val _selfieDao: Lazy<SelfieDao> = lazy { SelfieDao_Impl(this) }

  /**
   * Builds the helper that opens the file through the configured factory. The version 2 delegate
   * carries the create, migrate, open and validate steps, and the two strings after it are the
   * identity values RoomOpenHelper compares with the one saved in room_master_table.
   */
  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(2) {
      // Runs on a fresh database, and IF NOT EXISTS keeps it harmless where a table already
      // exists. Table order does not matter to SQLite, since foreign-key targets are only resolved
      // when rows are written.
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `selfie_table` (`idx` INTEGER NOT NULL, `local_uri` TEXT NOT NULL, `remote_uri` TEXT NOT NULL, `descriptor` TEXT NOT NULL, `descriptor_hash` TEXT NOT NULL, `preview` TEXT NOT NULL, `selected` INTEGER NOT NULL, PRIMARY KEY(`idx`))")
        // This index is required, not just a speed-up: SQLite lets pack.selfie_hash reference
        // descriptor_hash only if that parent column is a primary key or has a unique index.
        // Inserting two selfies with the same hash fails.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_selfie_table_descriptor_hash` ON `selfie_table` (`descriptor_hash`)")
        // Each processed_selfie row belongs to one pack through out_pack_id; ON DELETE CASCADE
        // removes the rows with their pack once onOpen has enabled foreign keys.
        db.execSQL("CREATE TABLE IF NOT EXISTS `processed_selfie` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `preview_url` TEXT NOT NULL, `param` TEXT NOT NULL, `showed` INTEGER NOT NULL, `fullsize_local_path` TEXT, `fullsize_remote_url` TEXT, `out_pack_id` INTEGER NOT NULL, FOREIGN KEY(`out_pack_id`) REFERENCES `pack`(`pack_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Packs point at their selfie by hash rather than by idx, and are cascade-deleted with
        // that selfie row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pack` (`pack_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `generate_time` INTEGER NOT NULL, `consume_time` INTEGER, `selfie_hash` TEXT NOT NULL, `is_pro` INTEGER NOT NULL, FOREIGN KEY(`selfie_hash`) REFERENCES `selfie_table`(`descriptor_hash`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // floor_time is both the only column and the key, so a repeated value is one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_visit` (`floor_time` INTEGER NOT NULL, PRIMARY KEY(`floor_time`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Saves the schema identity; it must equal the first string passed to RoomOpenHelper
        // below, or later opens fail as a schema mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cf23853c15e37d51b1c7e54644be735d')")
      }

      // Used when the database is rebuilt instead of migrated; after dropping the four tables it
      // lets each registered callback react through onDestructiveMigration.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `selfie_table`")
        db.execSQL("DROP TABLE IF EXISTS `processed_selfie`")
        db.execSQL("DROP TABLE IF EXISTS `pack`")
        db.execSQL("DROP TABLE IF EXISTS `user_visit`")
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_i: kotlin.Int in _callbacks.indices) {
            _callbacks[_i].onDestructiveMigration(db)
          }
        }
      }

      // Forwards first-time creation to the registered callbacks; mCallbacks is null when none
      // were registered.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_i: kotlin.Int in _callbacks.indices) {
            _callbacks[_i].onCreate(db)
          }
        }
      }

      // Order matters here. mDatabase is stored first, then foreign keys are switched on for this
      // connection because SQLite starts with them off. Only after that do the tracker and the app
      // callbacks get the database.
      public override fun onOpen(db: SupportSQLiteDatabase) {
        mDatabase = db
        db.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_i: kotlin.Int in _callbacks.indices) {
            _callbacks[_i].onOpen(db)
          }
        }
      }

      // No work is needed before migrations run.
      public override fun onPreMigrate(db: SupportSQLiteDatabase): Unit {
      }

      // After migrations, removes any full-text-search sync triggers left in the file; none of the
      // four tables here uses full-text search.
      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      // Rebuilds the expected shape of each table and compares it, table by table, with what
      // TableInfo.read finds in the file. The first difference returns false with an
      // Expected/Found message, which makes opening fail; true means all four tables matched.
      public override fun onValidateSchema(db: SupportSQLiteDatabase):
          RoomOpenHelper.ValidationResult {
        val _columnsSelfieTable: MutableMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(7)
        // Column arguments are name, type, not-null flag, position in the primary key (0 means not
        // part of it) and default value; idx is key column 1.
        _columnsSelfieTable.put("idx", TableInfo.Column("idx", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfieTable.put("local_uri", TableInfo.Column("local_uri", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfieTable.put("remote_uri", TableInfo.Column("remote_uri", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfieTable.put("descriptor", TableInfo.Column("descriptor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfieTable.put("descriptor_hash", TableInfo.Column("descriptor_hash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfieTable.put("preview", TableInfo.Column("preview", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSelfieTable.put("selected", TableInfo.Column("selected", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSelfieTable: MutableSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        val _indicesSelfieTable: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesSelfieTable.add(TableInfo.Index("index_selfie_table_descriptor_hash", true,
            listOf("descriptor_hash"), listOf("ASC")))
        val _infoSelfieTable: TableInfo = TableInfo("selfie_table", _columnsSelfieTable,
            _foreignKeysSelfieTable, _indicesSelfieTable)
        val _existingSelfieTable: TableInfo = TableInfo.read(db, "selfie_table")
        if (!_infoSelfieTable.equals(_existingSelfieTable)) {
          return RoomOpenHelper.ValidationResult(false, """
              |selfie_table(com.norvenia.sdkeyboard.data.Selfie).
              | Expected:
              |""".trimMargin() + _infoSelfieTable + """
              |
              | Found:
              |""".trimMargin() + _existingSelfieTable)
        }
        val _columnsProcessedSelfie: MutableMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(7)
        _columnsProcessedSelfie.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessedSelfie.put("preview_url", TableInfo.Column("preview_url", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessedSelfie.put("param", TableInfo.Column("param", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessedSelfie.put("showed", TableInfo.Column("showed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The two fullsize columns are the only nullable ones in processed_selfie, which is why
        // updateUris can write null to them.
        _columnsProcessedSelfie.put("fullsize_local_path", TableInfo.Column("fullsize_local_path",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessedSelfie.put("fullsize_remote_url", TableInfo.Column("fullsize_remote_url",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessedSelfie.put("out_pack_id", TableInfo.Column("out_pack_id", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProcessedSelfie: MutableSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(1)
        // ForeignKey arguments read as parent table, on-delete action, on-update action, child
        // columns and parent columns, matching the CREATE statement.
        _foreignKeysProcessedSelfie.add(TableInfo.ForeignKey("pack", "CASCADE", "NO ACTION",
            listOf("out_pack_id"), listOf("pack_id")))
        val _indicesProcessedSelfie: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoProcessedSelfie: TableInfo = TableInfo("processed_selfie",
            _columnsProcessedSelfie, _foreignKeysProcessedSelfie, _indicesProcessedSelfie)
        val _existingProcessedSelfie: TableInfo = TableInfo.read(db, "processed_selfie")
        if (!_infoProcessedSelfie.equals(_existingProcessedSelfie)) {
          return RoomOpenHelper.ValidationResult(false, """
              |processed_selfie(com.norvenia.sdkeyboard.data.ProcessedSelfie).
              | Expected:
              |""".trimMargin() + _infoProcessedSelfie + """
              |
              | Found:
              |""".trimMargin() + _existingProcessedSelfie)
        }
        val _columnsPack: MutableMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(5)
        _columnsPack.put("pack_id", TableInfo.Column("pack_id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPack.put("generate_time", TableInfo.Column("generate_time", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // consume_time is the one nullable pack column; NULL is what the DAO queries test for to
        // find unconsumed packs.
        _columnsPack.put("consume_time", TableInfo.Column("consume_time", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPack.put("selfie_hash", TableInfo.Column("selfie_hash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPack.put("is_pro", TableInfo.Column("is_pro", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPack: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysPack.add(TableInfo.ForeignKey("selfie_table", "CASCADE", "NO ACTION",
            listOf("selfie_hash"), listOf("descriptor_hash")))
        val _indicesPack: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoPack: TableInfo = TableInfo("pack", _columnsPack, _foreignKeysPack, _indicesPack)
        val _existingPack: TableInfo = TableInfo.read(db, "pack")
        if (!_infoPack.equals(_existingPack)) {
          return RoomOpenHelper.ValidationResult(false, """
              |pack(com.norvenia.sdkeyboard.data.Pack).
              | Expected:
              |""".trimMargin() + _infoPack + """
              |
              | Found:
              |""".trimMargin() + _existingPack)
        }
        val _columnsUserVisit: MutableMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(1)
        _columnsUserVisit.put("floor_time", TableInfo.Column("floor_time", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUserVisit: MutableSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        val _indicesUserVisit: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoUserVisit: TableInfo = TableInfo("user_visit", _columnsUserVisit,
            _foreignKeysUserVisit, _indicesUserVisit)
        val _existingUserVisit: TableInfo = TableInfo.read(db, "user_visit")
        if (!_infoUserVisit.equals(_existingUserVisit)) {
          return RoomOpenHelper.ValidationResult(false, """
              |user_visit(com.norvenia.sdkeyboard.data.UserVisit).
              | Expected:
              |""".trimMargin() + _infoUserVisit + """
              |
              | Found:
              |""".trimMargin() + _existingUserVisit)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "cf23853c15e37d51b1c7e54644be735d", "856ba0c8ddbf06d305db2f632db73344")
    // config.name picks the file; SupportSQLite treats a null name as an in-memory database.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name)
        .callback(_openCallback).build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Watches these four tables, so a write to any of them re-runs the LiveData queries that read
   * it. The empty maps mean no shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mapOf(), mapOf(), "selfie_table", "processed_selfie", "pack",
      "user_visit")

  /**
   * Deletes every row in one transaction and refuses to run on the main thread. Foreign-key checks
   * are deferred to commit, so deleting parents before children cannot fail midway.
   */
  public override fun clearAllTables() {
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE")
      _db.execSQL("DELETE FROM `selfie_table`")
      _db.execSQL("DELETE FROM `processed_selfie`")
      _db.execSQL("DELETE FROM `pack`")
      _db.execSQL("DELETE FROM `user_visit`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // Runs after the transaction ends, whether or not it succeeded. The full WAL checkpoint
      // writes the log back into the main file, and VACUUM then shrinks it; VACUUM is skipped
      // while an outer transaction is open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Tells the database which converter classes SelfieDao needs, as listed by SelfieDao_Impl.
   */
  protected override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
        List<Class<*>>>()
    _typeConvertersMap.put(SelfieDao::class.java, SelfieDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): MutableSet<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet<Class<out
        AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are defined, so the list is empty.
   */
  public override
      fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): MutableList<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
    return _autoMigrations
  }

  public override fun selfieDao(): SelfieDao = _selfieDao.value
}
