/*
 * Implements SelfieDao over a Room database holding four tables: selfies, generated packs,
 * processed results and user visits. Writes use insert adapters and shared statements built once
 * in the constructor. Reads walk a cursor and map its columns back to Selfie, Pack and
 * ProcessedSelfie objects. Suspend writes run inside an explicit transaction on Room's transaction
 * dispatcher; those built on a shared statement acquire it, bind it, execute it and release it in
 * a finally block so it can be reused. One-shot reads build a RoomSQLiteQuery, run it with a
 * cancellation signal and release it afterwards, while the observe methods hand their query to the
 * invalidation tracker, which re-runs it whenever a listed table changes. The joined reads link
 * the tables through selfie_table.descriptor_hash = pack.selfie_hash and pack.pack_id =
 * processed_selfie.out_pack_id.
 */
package com.norvenia.sdkeyboard.data

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.lifecycle.LiveData
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import java.util.concurrent.Callable

/**
 * Every call goes through __db, and the adapters and shared statements below are created once per
 * instance and reused by every call made on it.
 */
@Suppress("UNCHECKED_CAST")
class SelfieDao_Impl(val __db: RoomDatabase) : SelfieDao {
  /**
   * Writes a whole Selfie with INSERT OR REPLACE for updateSelfie, so a row that clashes on a
   * unique or primary-key column is deleted and the new one written in its place.
   */
  val __insertionAdapterOfSelfie: EntityInsertionAdapter<Selfie>

  /**
   * Batch insert used by updateAll; an id of 0 becomes NULL in SQL, so the database chooses the
   * id.
   */
  val __insertionAdapterOfProcessedSelfie: EntityInsertionAdapter<ProcessedSelfie>

  /**
   * Pack insert used by insertPack, with the same 0-to-NULL rule for pack_id.
   */
  val __insertionAdapterOfPack: EntityInsertionAdapter<Pack>

  /**
   * user_visit insert that skips a conflicting floor_time instead of failing.
   */
  val __insertionAdapterOfUserVisit: EntityInsertionAdapter<UserVisit>

  val __preparedStmtOfDeleteByIdx: SharedSQLiteStatement

  /**
   * Used by setSelected to lower one row's idx by one and set its selected flag in a single
   * statement.
   */
  val __preparedStmtOfShiftIdxAndSelect: SharedSQLiteStatement

  /**
   * Sets the selected flag for one idx; deleteProcessed uses it with the flag fixed to 1.
   */
  val __preparedStmtOfUpdateSelected: SharedSQLiteStatement

  /**
   * Used by deletePack to mark one idx as selected and clear the flag on every other selfie row at
   * once.
   */
  val __preparedStmtOfSelectOnly: SharedSQLiteStatement

  /**
   * Overwrites both full-size columns of one processed result; used by updateUris.
   */
  val __preparedStmtOfUpdateProcessedUrls: SharedSQLiteStatement

  /**
   * Stamps a pack's consume_time; used by setPackConsumeTime.
   */
  val __preparedStmtOfUpdateConsumeTime: SharedSQLiteStatement

  /**
   * Rewrites remote_uri on every selfie row; used by deleteAll.
   */
  val __preparedStmtOfResetRemoteUri: SharedSQLiteStatement

  /**
   * Each createQuery string is compiled when its statement is first acquired, and its ?
   * placeholders are filled by position starting at 1, so the bind calls in the matching bind or
   * DAO method must follow the column order written in the SQL.
   */
  init {
    this.__insertionAdapterOfSelfie = object : EntityInsertionAdapter<Selfie>(__db) {
      // The column order here fixes bind positions 1 to 7 below; reordering one without the other
      // puts values in the wrong columns.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `selfie_table` (`idx`,`local_uri`,`remote_uri`,`descriptor`,`descriptor_hash`,`preview`,`selected`) VALUES (?,?,?,?,?,?,?)"

      public override fun bind(statement: SupportSQLiteStatement, value: Selfie) {
        // idx is always bound and never NULL, so the caller picks the row's position.
        statement.bindLong(1, value.index.toLong())
        // Each nullable string is bound as SQL NULL when absent, because bindString takes only a
        // non-null value.
        if (value.localUri == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, value.localUri)
        }
        if (value.remoteUri == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, value.remoteUri)
        }
        if (value.descriptor == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, value.descriptor)
        }
        if (value.descriptorHash == null) {
          statement.bindNull(5)
        } else {
          statement.bindString(5, value.descriptorHash)
        }
        if (value.preview == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, value.preview)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers below
        // turn any non-zero value back into true.
        val _tmp: Int = if (value.selected) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__insertionAdapterOfProcessedSelfie = object : EntityInsertionAdapter<ProcessedSelfie>(__db) {
      // nullif(?, 0) turns a bound id of 0 into NULL so a new id is assigned, while a non-zero id
      // such as 7 is written as given and, under OR REPLACE, displaces a conflicting row.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `processed_selfie` (`id`,`preview_url`,`param`,`showed`,`fullsize_local_path`,`fullsize_remote_url`,`out_pack_id`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      public override fun bind(statement: SupportSQLiteStatement, value: ProcessedSelfie) {
        statement.bindLong(1, value.id.toLong())
        if (value.previewUrl == null) {
          statement.bindNull(2)
        } else {
          statement.bindString(2, value.previewUrl)
        }
        if (value.param == null) {
          statement.bindNull(3)
        } else {
          statement.bindString(3, value.param)
        }
        val _tmp: Int = if (value.showed) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        if (value.fullsizeLocalPath == null) {
          statement.bindNull(5)
        } else {
          // Reached only after the null check on the same property just above.
          statement.bindString(5, value.fullsizeLocalPath!!)
        }
        if (value.fullsizeRemoteUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindString(6, value.fullsizeRemoteUrl!!)
        }
        // packId fills out_pack_id, the link that observeSelfie and the pack joins use to attach
        // this result to its pack.
        statement.bindLong(7, value.packId.toLong())
      }
    }
    this.__insertionAdapterOfPack = object : EntityInsertionAdapter<Pack>(__db) {
      // Same 0-to-NULL rule for pack_id; insertPack hands back the id that was actually written.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `pack` (`pack_id`,`generate_time`,`consume_time`,`selfie_hash`,`is_pro`) VALUES (nullif(?, 0),?,?,?,?)"

      public override fun bind(statement: SupportSQLiteStatement, value: Pack) {
        statement.bindLong(1, value.id.toLong())
        // The joined reads compare generate_time with strftime seconds multiplied by 1000, so
        // values stored here are treated as milliseconds.
        statement.bindLong(2, value.generatedTime)
        // Copied to a local so the null check and the bind both use a single read of the property.
        val _tmpConsumeTime: Long? = value.consumedTime
        if (_tmpConsumeTime == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpConsumeTime)
        }
        if (value.selfieHash == null) {
          statement.bindNull(4)
        } else {
          statement.bindString(4, value.selfieHash)
        }
        // The is_pro column is filled from isLocal, and observeAllSelfies reads it back into
        // isLocal; is_pro = 1 exempts a pack from the age cutoff in the joined reads.
        val _tmp: Int = if (value.isLocal) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    this.__insertionAdapterOfUserVisit = object : EntityInsertionAdapter<UserVisit>(__db) {
      // OR IGNORE turns a conflicting floor_time into a no-op: the existing row stays and nothing
      // new is written.
      public override fun createQuery(): String = "INSERT OR IGNORE INTO `user_visit` (`floor_time`) VALUES (?)"

      public override fun bind(statement: SupportSQLiteStatement, value: UserVisit) {
        statement.bindLong(1, value.floorTime)
      }
    }
    this.__preparedStmtOfDeleteByIdx = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM selfie_table WHERE idx = ?"
        return _query
      }
    }
    this.__preparedStmtOfShiftIdxAndSelect = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // Position 1 is the new selected value and position 2 is the idx to match, which is
        // checked before the shift.
        val _query: String = "UPDATE selfie_table SET idx=idx-1, selected=? WHERE idx=?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateSelected = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "UPDATE selfie_table SET selected=? WHERE idx=?"
        return _query
      }
    }
    this.__preparedStmtOfSelectOnly = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // idx==? evaluates to 1 for the matching row and 0 for all others, and there is no WHERE,
        // so every row is written: with ? = 3 only the row at idx 3 ends up selected.
        val _query: String = "UPDATE selfie_table SET selected=idx==?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateProcessedUrls = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // The remote URL is bound first and the local path second, the reverse of the insert
        // adapter's column order; updateUris binds them in this order.
        val _query: String = "UPDATE processed_selfie SET fullsize_remote_url=?, fullsize_local_path=? WHERE id = ?"
        return _query
      }
    }
    this.__preparedStmtOfUpdateConsumeTime = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // A non-NULL consume_time removes the pack from getPackBuffers' unconsumed count and moves
        // it among the consumed packs in observeAllSelfies' ordering.
        val _query: String = "UPDATE pack SET consume_time=? WHERE pack_id = ?"
        return _query
      }
    }
    this.__preparedStmtOfResetRemoteUri = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        // There is no WHERE clause, so every selfie_table row receives the same remote_uri value.
        val _query: String = "UPDATE selfie_table SET remote_uri='http://temp-images.example/0000000000000000000000000000000000000000.jpeg'"
        return _query
      }
    }
  }

  /**
   * Removes the row whose idx equals the argument, and nothing happens if none matches. Other rows
   * keep their idx, so the indexes can have gaps afterwards.
   */
  public override suspend fun deleteSelfie(idx: Int) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        // The statement is acquired before binding and released in finally, so a failed execute
        // still hands it back for the next caller.
        val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteByIdx.acquire()
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, idx.toLong())
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the change back.
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
          __preparedStmtOfDeleteByIdx.release(_stmt)
        }
      }
    })
  }

  /**
   * Not a suspend function: it runs on the caller's thread and blocks until SQLite finishes. It
   * removes no rows; it rewrites remote_uri on all of them.
   */
  public override fun deleteAll() {
    // Throws IllegalStateException when called from a coroutine context inherited from a
    // suspending Room transaction but on a thread outside that transaction.
    __db.assertNotSuspendingTransaction()
    val _stmt: SupportSQLiteStatement = __preparedStmtOfResetRemoteUri.acquire()
    __db.beginTransaction()
    try {
      _stmt.executeUpdateDelete()
      __db.setTransactionSuccessful()
    } finally {
      __db.endTransaction()
      __preparedStmtOfResetRemoteUri.release(_stmt)
    }
  }

  /**
   * Finds processed_selfie by id and overwrites both full-size columns. A null argument clears its
   * column rather than leaving it unchanged, and an unknown id changes nothing.
   */
  public override suspend fun updateUris(
    id: Int,
    rUri: String?,
    lUri: String?,
  ) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateProcessedUrls.acquire()
        var _argIndex: Int = 1
        if (rUri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindString(_argIndex, rUri)
        }
        _argIndex = 2
        if (lUri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindString(_argIndex, lUri)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id.toLong())
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
          __preparedStmtOfUpdateProcessedUrls.release(_stmt)
        }
      }
    })
  }

  /**
   * Returns the row id of the inserted pack: with pack.id 0 this is the newly assigned pack_id,
   * the value that setPackConsumeTime and observeSelfie take.
   */
  public override suspend fun insertPack(pack: Pack): Long {
    return CoroutinesRoom.execute(__db, true, object : Callable<Long> {
        public override fun call(): Long {
          __db.beginTransaction()
          try {
            val _result: Long = __insertionAdapterOfPack.insertAndReturnId(pack)
            __db.setTransactionSuccessful()
            return _result
          } finally {
            __db.endTransaction()
          }
        }
      })
  }

  /**
   * Returns the new row id, or -1 when the insert is ignored because it conflicts with an existing
   * visit.
   */
  public override suspend fun insertUserVisit(userVisit: UserVisit): Long {
    return CoroutinesRoom.execute(__db, true, object : Callable<Long> {
        public override fun call(): Long {
          __db.beginTransaction()
          try {
            val _result: Long = __insertionAdapterOfUserVisit.insertAndReturnId(userVisit)
            __db.setTransactionSuccessful()
            return _result
          } finally {
            __db.endTransaction()
          }
        }
      })
  }

  /**
   * Binds time at position 1 and packId at position 2; an unknown packId updates no row.
   */
  public override suspend fun setPackConsumeTime(packId: Int, time: Long) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateConsumeTime.acquire()
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, time)
        _argIndex = 2
        _stmt.bindLong(_argIndex, packId.toLong())
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
          __preparedStmtOfUpdateConsumeTime.release(_stmt)
        }
      }
    })
  }

  /**
   * Uses the REPLACE insert: it creates a new row when nothing conflicts and otherwise swaps the
   * conflicting row for this one.
   */
  public override suspend fun updateSelfie(tag: Selfie) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
        public override fun call() {
          __db.beginTransaction()
          try {
            __insertionAdapterOfSelfie.insert(tag)
            __db.setTransactionSuccessful()
          } finally {
            __db.endTransaction()
          }
        }
      })
  }

  /**
   * All entities are written inside one transaction, so an exception on any of them rolls back the
   * whole list; an empty list writes nothing.
   */
  public override suspend fun updateAll(selfies: ArrayList<ProcessedSelfie>) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
        public override fun call() {
          __db.beginTransaction()
          try {
            // one shared statement, bound and executed per entity
            __insertionAdapterOfProcessedSelfie.insert(selfies)
            __db.setTransactionSuccessful()
          } finally {
            __db.endTransaction()
          }
        }
      })
  }

  /**
   * Emits every selfie_table row ordered by idx, selected or not, and re-queries whenever
   * selfie_table changes while the LiveData is observed.
   */
  public override fun observeSelected(): LiveData<List<Selfie>> {
    val _sql: String = "SELECT * FROM selfie_table ORDER BY idx ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // false means each re-query runs without a surrounding transaction.
    return __db.invalidationTracker.createLiveData(arrayOf("selfie_table"), false,
        object : Callable<List<Selfie>?> {
      // The same query object serves every re-run of call(), so it is released only when this
      // callable is finalized, not after each cursor.
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): ArrayList<Selfie> {
        // false means the cursor is used directly rather than copied into memory first; it is
        // closed in finally.
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfIdx: Int = getColumnIndexOrThrow(_cursor, "idx")
          val _cursorIndexOfLocalUri: Int = getColumnIndexOrThrow(_cursor, "local_uri")
          val _cursorIndexOfRemoteUri: Int = getColumnIndexOrThrow(_cursor, "remote_uri")
          val _cursorIndexOfDescriptor: Int = getColumnIndexOrThrow(_cursor, "descriptor")
          val _cursorIndexOfDescriptorHash: Int = getColumnIndexOrThrow(_cursor, "descriptor_hash")
          val _cursorIndexOfPreview: Int = getColumnIndexOrThrow(_cursor, "preview")
          val _cursorIndexOfSelected: Int = getColumnIndexOrThrow(_cursor, "selected")
          // getCount sizes the list up front to the number of rows returned.
          val _result: ArrayList<Selfie> = ArrayList<Selfie>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Selfie
            val _tmpIndex: Int
            _tmpIndex = _cursor.getInt(_cursorIndexOfIdx)
            val _tmpLocalUri: String?
            if (_cursor.isNull(_cursorIndexOfLocalUri)) {
              _tmpLocalUri = null
            } else {
              _tmpLocalUri = _cursor.getString(_cursorIndexOfLocalUri)
            }
            val _tmpRemoteUri: String?
            if (_cursor.isNull(_cursorIndexOfRemoteUri)) {
              _tmpRemoteUri = null
            } else {
              _tmpRemoteUri = _cursor.getString(_cursorIndexOfRemoteUri)
            }
            val _tmpDescriptor: String?
            if (_cursor.isNull(_cursorIndexOfDescriptor)) {
              _tmpDescriptor = null
            } else {
              _tmpDescriptor = _cursor.getString(_cursorIndexOfDescriptor)
            }
            val _tmpDescriptorHash: String?
            if (_cursor.isNull(_cursorIndexOfDescriptorHash)) {
              _tmpDescriptorHash = null
            } else {
              _tmpDescriptorHash = _cursor.getString(_cursorIndexOfDescriptorHash)
            }
            val _tmpPreview: String?
            if (_cursor.isNull(_cursorIndexOfPreview)) {
              _tmpPreview = null
            } else {
              _tmpPreview = _cursor.getString(_cursorIndexOfPreview)
            }
            val _tmpSelected: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfSelected)
            _tmpSelected = _tmp != 0
            // A NULL in any of the five string columns makes the matching !! throw
            // NullPointerException.
            _item = Selfie(_tmpIndex,_tmpLocalUri!!,_tmpRemoteUri!!,_tmpDescriptor!!,_tmpDescriptorHash!!,_tmpPreview!!,_tmpSelected)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Sets selected to 1 on the selfie_table row whose idx equals id; it removes nothing, and the
   * bound flag is always 1.
   */
  public override suspend fun deleteProcessed(id: Int) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        val _stmt: SupportSQLiteStatement = __preparedStmtOfUpdateSelected.acquire()
        var _argIndex: Int = 1
        val _tmp: Int = if  (true) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
          __preparedStmtOfUpdateSelected.release(_stmt)
        }
      }
    })
  }

  /**
   * For the row at idx = id, lowers idx by one and writes selected: id 4 with selected false
   * leaves that row at idx 3 and unselected. Other rows are not renumbered.
   */
  public override suspend fun setSelected(id: Int, selected: Boolean) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        val _stmt: SupportSQLiteStatement = __preparedStmtOfShiftIdxAndSelect.acquire()
        var _argIndex: Int = 1
        val _tmp: Int = if  (selected) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
          __preparedStmtOfShiftIdxAndSelect.release(_stmt)
        }
      }
    })
  }

  /**
   * Passes id as the idx to keep: that row gets selected = 1, every other selfie row gets 0, and
   * no pack row is touched.
   */
  public override suspend fun deletePack(id: Int) {
    CoroutinesRoom.execute(__db, true, object : Callable<Unit> {
      public override fun call() {
        val _stmt: SupportSQLiteStatement = __preparedStmtOfSelectOnly.acquire()
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
          __preparedStmtOfSelectOnly.release(_stmt)
        }
      }
    })
  }

  /**
   * Only reads. For each requested idx found in selfie_table, it returns that selfie mapped to the
   * processed results of its matching packs.
   */
  public override suspend fun insertSelfies(idx: ArrayList<Int>):
      Map<Selfie, List<ProcessedSelfie>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // A pack joins a selfie when its selfie_hash equals the selfie's descriptor_hash and it is pro
    // or was generated within the last 28 × 86400 = 2,419,200 seconds, scaled by 1000 to match
    // millisecond generate_time; at 3,000,000 s now the cutoff is (3,000,000 − 2,419,200) × 1000 =
    // 580,800,000.
    _stringBuilder.append("SELECT * FROM selfie_table LEFT JOIN pack ON selfie_table.descriptor_hash = pack.selfie_hash AND (pack.is_pro=1 OR pack.generate_time > (strftime('%s','now') - ")
    _stringBuilder.append("28")
    _stringBuilder.append("*86400)*1000)")
    // Both joins are LEFT, so a selfie with no fitting pack, or a pack with no processed rows,
    // still yields a row whose processed columns are all NULL.
    _stringBuilder.append("LEFT JOIN processed_selfie ON pack.pack_id = processed_selfie.out_pack_id")
    _stringBuilder.append(" WHERE selfie_table.idx IN(")
    val _inputSize: Int = idx.size
    // one placeholder per requested index
    for (i in 0 until _inputSize) {
      // Commas go only between placeholders: size 3 gives ?,?,? and size 0 gives an empty IN(),
      // which SQLite accepts and which matches nothing, so the result is an empty map.
      _stringBuilder.append("?")
      if (i < _inputSize - 1) {
        _stringBuilder.append(",")
      }
    }
    _stringBuilder.append(") ORDER BY selfie_table.idx ASC")
    val _sql: String = _stringBuilder.toString()
    // The argument count equals the list size, and the loop binds element i at position i+1: [4,
    // 9] binds 4 at 1 and 9 at 2.
    val _argCount: Int = 0 + _inputSize
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, _argCount)
    var _argIndex: Int = 1
    for (_item: Int in idx) {
      _statement.bindLong(_argIndex, _item.toLong())
      _argIndex++
    }
    // Cancelling the calling coroutine triggers this signal, so a running query can be
    // interrupted.
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    // false runs the read without a transaction; the query is used once, so it is released in
    // finally.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<LinkedHashMap<Selfie, ArrayList<ProcessedSelfie>>> {
      public override fun call(): LinkedHashMap<Selfie, ArrayList<ProcessedSelfie>> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfIdx: Int = getColumnIndexOrThrow(_cursor, "idx")
          val _cursorIndexOfLocalUri: Int = getColumnIndexOrThrow(_cursor, "local_uri")
          val _cursorIndexOfRemoteUri: Int = getColumnIndexOrThrow(_cursor, "remote_uri")
          val _cursorIndexOfDescriptor: Int = getColumnIndexOrThrow(_cursor, "descriptor")
          val _cursorIndexOfDescriptorHash: Int = getColumnIndexOrThrow(_cursor, "descriptor_hash")
          val _cursorIndexOfPreview: Int = getColumnIndexOrThrow(_cursor, "preview")
          val _cursorIndexOfSelected: Int = getColumnIndexOrThrow(_cursor, "selected")
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_cursor, "preview_url")
          val _cursorIndexOfParam: Int = getColumnIndexOrThrow(_cursor, "param")
          val _cursorIndexOfShowed: Int = getColumnIndexOrThrow(_cursor, "showed")
          val _cursorIndexOfFullsizeLocalPath: Int = getColumnIndexOrThrow(_cursor, "fullsize_local_path")
          val _cursorIndexOfFullsizeRemoteUrl: Int = getColumnIndexOrThrow(_cursor, "fullsize_remote_url")
          val _cursorIndexOfOutPackId: Int = getColumnIndexOrThrow(_cursor, "out_pack_id")
          // Insertion order is kept, so the keys follow the idx ASC order of the query.
          val _collectionSelfie: LinkedHashMap<Selfie, ArrayList<ProcessedSelfie>> = LinkedHashMap<Selfie, ArrayList<ProcessedSelfie>>()
          while (_cursor.moveToNext()) {
            val _selfie: Selfie
            val _tmpIndex: Int
            _tmpIndex = _cursor.getInt(_cursorIndexOfIdx)
            val _tmpLocalUri: String?
            if (_cursor.isNull(_cursorIndexOfLocalUri)) {
              _tmpLocalUri = null
            } else {
              _tmpLocalUri = _cursor.getString(_cursorIndexOfLocalUri)
            }
            val _tmpRemoteUri: String?
            if (_cursor.isNull(_cursorIndexOfRemoteUri)) {
              _tmpRemoteUri = null
            } else {
              _tmpRemoteUri = _cursor.getString(_cursorIndexOfRemoteUri)
            }
            val _tmpDescriptor: String?
            if (_cursor.isNull(_cursorIndexOfDescriptor)) {
              _tmpDescriptor = null
            } else {
              _tmpDescriptor = _cursor.getString(_cursorIndexOfDescriptor)
            }
            val _tmpDescriptorHash: String?
            if (_cursor.isNull(_cursorIndexOfDescriptorHash)) {
              _tmpDescriptorHash = null
            } else {
              _tmpDescriptorHash = _cursor.getString(_cursorIndexOfDescriptorHash)
            }
            val _tmpPreview: String?
            if (_cursor.isNull(_cursorIndexOfPreview)) {
              _tmpPreview = null
            } else {
              _tmpPreview = _cursor.getString(_cursorIndexOfPreview)
            }
            val _tmpSelected: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfSelected)
            _tmpSelected = _tmp != 0
            _selfie = Selfie(_tmpIndex,_tmpLocalUri!!,_tmpRemoteUri!!,_tmpDescriptor!!,_tmpDescriptorHash!!,_tmpPreview!!,_tmpSelected)
            val _tmpProcessedSelfieCollection: ArrayList<ProcessedSelfie>?
            if (_collectionSelfie.containsKey(_selfie)) {
              _tmpProcessedSelfieCollection = _collectionSelfie.get(_selfie)!!
            } else {
              _tmpProcessedSelfieCollection = ArrayList<ProcessedSelfie>()
              _collectionSelfie.put(_selfie, _tmpProcessedSelfieCollection)
            }
            // All seven processed columns being NULL means the LEFT JOIN found nothing, so the
            // selfie keeps an empty list instead of receiving a blank result.
            if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfPreviewUrl)
                && _cursor.isNull(_cursorIndexOfParam) && _cursor.isNull(_cursorIndexOfShowed)
                && _cursor.isNull(_cursorIndexOfFullsizeLocalPath) &&
                _cursor.isNull(_cursorIndexOfFullsizeRemoteUrl) && _cursor.isNull(_cursorIndexOfOutPackId))) {
              val _tmpProcessedSelfie: ProcessedSelfie?
              val _tmpId: Int
              _tmpId = _cursor.getInt(_cursorIndexOfId)
              val _tmpPreviewUrl: String?
              if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
                _tmpPreviewUrl = null
              } else {
                _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl)
              }
              val _tmpParam: String?
              if (_cursor.isNull(_cursorIndexOfParam)) {
                _tmpParam = null
              } else {
                _tmpParam = _cursor.getString(_cursorIndexOfParam)
              }
              val _tmpShowed: Boolean
              val _tmp_1: Int
              _tmp_1 = _cursor.getInt(_cursorIndexOfShowed)
              _tmpShowed = _tmp_1 != 0
              val _tmpFullsizeLocalPath: String?
              if (_cursor.isNull(_cursorIndexOfFullsizeLocalPath)) {
                _tmpFullsizeLocalPath = null
              } else {
                _tmpFullsizeLocalPath = _cursor.getString(_cursorIndexOfFullsizeLocalPath)
              }
              val _tmpFullsizeRemoteUrl: String?
              if (_cursor.isNull(_cursorIndexOfFullsizeRemoteUrl)) {
                _tmpFullsizeRemoteUrl = null
              } else {
                _tmpFullsizeRemoteUrl = _cursor.getString(_cursorIndexOfFullsizeRemoteUrl)
              }
              val _tmpPackId: Int
              _tmpPackId = _cursor.getInt(_cursorIndexOfOutPackId)
              // preview_url and param must be non-NULL or the !! throws; the full-size path and
              // URL may remain null.
              _tmpProcessedSelfie = ProcessedSelfie(_tmpPreviewUrl!!,_tmpParam!!,_tmpFullsizeLocalPath,_tmpId,_tmpFullsizeRemoteUrl,_tmpPackId,_tmpShowed)
              _tmpProcessedSelfieCollection.add(_tmpProcessedSelfie)
            }
          }
          return _collectionSelfie
        } finally {
          _cursor.close()
          // Released here, unlike the observed queries, because nothing runs this query again.
          _statement.release()
        }
      }
    })
  }

  /**
   * One-shot read of every selfie ordered by idx, with the same column mapping and NULL rules as
   * observeSelected.
   */
  public override suspend fun getAllSelfies(): List<Selfie> {
    val _sql: String = "SELECT * FROM selfie_table ORDER BY idx ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<Selfie>> {
      public override fun call(): List<Selfie> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfIdx: Int = getColumnIndexOrThrow(_cursor, "idx")
          val _cursorIndexOfLocalUri: Int = getColumnIndexOrThrow(_cursor, "local_uri")
          val _cursorIndexOfRemoteUri: Int = getColumnIndexOrThrow(_cursor, "remote_uri")
          val _cursorIndexOfDescriptor: Int = getColumnIndexOrThrow(_cursor, "descriptor")
          val _cursorIndexOfDescriptorHash: Int = getColumnIndexOrThrow(_cursor, "descriptor_hash")
          val _cursorIndexOfPreview: Int = getColumnIndexOrThrow(_cursor, "preview")
          val _cursorIndexOfSelected: Int = getColumnIndexOrThrow(_cursor, "selected")
          val _result: ArrayList<Selfie> = ArrayList<Selfie>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Selfie
            val _tmpIndex: Int
            _tmpIndex = _cursor.getInt(_cursorIndexOfIdx)
            val _tmpLocalUri: String?
            if (_cursor.isNull(_cursorIndexOfLocalUri)) {
              _tmpLocalUri = null
            } else {
              _tmpLocalUri = _cursor.getString(_cursorIndexOfLocalUri)
            }
            val _tmpRemoteUri: String?
            if (_cursor.isNull(_cursorIndexOfRemoteUri)) {
              _tmpRemoteUri = null
            } else {
              _tmpRemoteUri = _cursor.getString(_cursorIndexOfRemoteUri)
            }
            val _tmpDescriptor: String?
            if (_cursor.isNull(_cursorIndexOfDescriptor)) {
              _tmpDescriptor = null
            } else {
              _tmpDescriptor = _cursor.getString(_cursorIndexOfDescriptor)
            }
            val _tmpDescriptorHash: String?
            if (_cursor.isNull(_cursorIndexOfDescriptorHash)) {
              _tmpDescriptorHash = null
            } else {
              _tmpDescriptorHash = _cursor.getString(_cursorIndexOfDescriptorHash)
            }
            val _tmpPreview: String?
            if (_cursor.isNull(_cursorIndexOfPreview)) {
              _tmpPreview = null
            } else {
              _tmpPreview = _cursor.getString(_cursorIndexOfPreview)
            }
            val _tmpSelected: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfSelected)
            _tmpSelected = _tmp != 0
            _item = Selfie(_tmpIndex,_tmpLocalUri!!,_tmpRemoteUri!!,_tmpDescriptor!!,_tmpDescriptorHash!!,_tmpPreview!!,_tmpSelected)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * For each selfie idx, counts packs whose selfie_hash matches its descriptor_hash and whose
   * consume_time is still NULL. COUNT(pack.pack_id) skips the NULLs the LEFT JOIN produces, so a
   * selfie without such packs reports 0, and three matching packs with one consumed give cnt 2.
   */
  public override suspend fun getPackBuffers(): List<SelfieDao.PackBuffer> {
    val _sql: String =
        "SELECT selfie_table.idx, COUNT(pack.pack_id) as cnt FROM selfie_table LEFT JOIN pack ON pack.selfie_hash = selfie_table.descriptor_hash AND pack.consume_time ISNULL GROUP BY selfie_table.idx"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    val _cancellationSignal: CancellationSignal = CancellationSignal()
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, object : Callable<List<SelfieDao.PackBuffer>> {
      public override fun call(): List<SelfieDao.PackBuffer> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: ArrayList<SelfieDao.PackBuffer> = ArrayList<SelfieDao.PackBuffer>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: SelfieDao.PackBuffer
            val _tmpSelfieIdx: Int
            // Columns are read by position because the select list fixes idx at 0 and cnt at 1.
            _tmpSelfieIdx = _cursor.getInt(0)
            val _tmpCnt: Int
            _tmpCnt = _cursor.getInt(1)
            _item = SelfieDao.PackBuffer(_tmpSelfieIdx,_tmpCnt)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Emits the processed results whose out_pack_id equals packId, in whatever order SQLite returns
   * them since there is no ORDER BY. The bound packId stays on the statement for every re-run, so
   * one LiveData follows one pack.
   */
  public override fun observeSelfie(packId: Int): LiveData<List<ProcessedSelfie>> {
    val _sql: String = "SELECT * FROM processed_selfie WHERE out_pack_id=?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, packId.toLong())
    return __db.invalidationTracker.createLiveData(arrayOf("processed_selfie"), false,
        object : Callable<List<ProcessedSelfie>?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): ArrayList<ProcessedSelfie> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_cursor, "preview_url")
          val _cursorIndexOfParam: Int = getColumnIndexOrThrow(_cursor, "param")
          val _cursorIndexOfShowed: Int = getColumnIndexOrThrow(_cursor, "showed")
          val _cursorIndexOfFullsizeLocalPath: Int = getColumnIndexOrThrow(_cursor, "fullsize_local_path")
          val _cursorIndexOfFullsizeRemoteUrl: Int = getColumnIndexOrThrow(_cursor, "fullsize_remote_url")
          val _cursorIndexOfOutPackId: Int = getColumnIndexOrThrow(_cursor, "out_pack_id")
          val _result: ArrayList<ProcessedSelfie> = ArrayList<ProcessedSelfie>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: ProcessedSelfie
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpPreviewUrl: String?
            if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
              _tmpPreviewUrl = null
            } else {
              _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl)
            }
            val _tmpParam: String?
            if (_cursor.isNull(_cursorIndexOfParam)) {
              _tmpParam = null
            } else {
              _tmpParam = _cursor.getString(_cursorIndexOfParam)
            }
            val _tmpShowed: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfShowed)
            _tmpShowed = _tmp != 0
            val _tmpFullsizeLocalPath: String?
            if (_cursor.isNull(_cursorIndexOfFullsizeLocalPath)) {
              _tmpFullsizeLocalPath = null
            } else {
              _tmpFullsizeLocalPath = _cursor.getString(_cursorIndexOfFullsizeLocalPath)
            }
            val _tmpFullsizeRemoteUrl: String?
            if (_cursor.isNull(_cursorIndexOfFullsizeRemoteUrl)) {
              _tmpFullsizeRemoteUrl = null
            } else {
              _tmpFullsizeRemoteUrl = _cursor.getString(_cursorIndexOfFullsizeRemoteUrl)
            }
            val _tmpPackId: Int
            _tmpPackId = _cursor.getInt(_cursorIndexOfOutPackId)
            _item = ProcessedSelfie(_tmpPreviewUrl!!,_tmpParam!!,_tmpFullsizeLocalPath,_tmpId,_tmpFullsizeRemoteUrl,_tmpPackId,_tmpShowed)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * All processed results, highest id first, re-queried whenever processed_selfie changes.
   */
  public override fun observeProcessed(): LiveData<List<ProcessedSelfie>> {
    val _sql: String = "SELECT * FROM processed_selfie ORDER BY id DESC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    return __db.invalidationTracker.createLiveData(arrayOf("processed_selfie"), false,
        object : Callable<List<ProcessedSelfie>?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): ArrayList<ProcessedSelfie> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_cursor, "preview_url")
          val _cursorIndexOfParam: Int = getColumnIndexOrThrow(_cursor, "param")
          val _cursorIndexOfShowed: Int = getColumnIndexOrThrow(_cursor, "showed")
          val _cursorIndexOfFullsizeLocalPath: Int = getColumnIndexOrThrow(_cursor, "fullsize_local_path")
          val _cursorIndexOfFullsizeRemoteUrl: Int = getColumnIndexOrThrow(_cursor, "fullsize_remote_url")
          val _cursorIndexOfOutPackId: Int = getColumnIndexOrThrow(_cursor, "out_pack_id")
          val _result: ArrayList<ProcessedSelfie> = ArrayList<ProcessedSelfie>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: ProcessedSelfie
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpPreviewUrl: String?
            if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
              _tmpPreviewUrl = null
            } else {
              _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl)
            }
            val _tmpParam: String?
            if (_cursor.isNull(_cursorIndexOfParam)) {
              _tmpParam = null
            } else {
              _tmpParam = _cursor.getString(_cursorIndexOfParam)
            }
            val _tmpShowed: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfShowed)
            _tmpShowed = _tmp != 0
            val _tmpFullsizeLocalPath: String?
            if (_cursor.isNull(_cursorIndexOfFullsizeLocalPath)) {
              _tmpFullsizeLocalPath = null
            } else {
              _tmpFullsizeLocalPath = _cursor.getString(_cursorIndexOfFullsizeLocalPath)
            }
            val _tmpFullsizeRemoteUrl: String?
            if (_cursor.isNull(_cursorIndexOfFullsizeRemoteUrl)) {
              _tmpFullsizeRemoteUrl = null
            } else {
              _tmpFullsizeRemoteUrl = _cursor.getString(_cursorIndexOfFullsizeRemoteUrl)
            }
            val _tmpPackId: Int
            _tmpPackId = _cursor.getInt(_cursorIndexOfOutPackId)
            _item = ProcessedSelfie(_tmpPreviewUrl!!,_tmpParam!!,_tmpFullsizeLocalPath,_tmpId,_tmpFullsizeRemoteUrl,_tmpPackId,_tmpShowed)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Groups processed results under their pack. The inner joins keep only packs that are pro or
   * within the same cutoff as insertSelfies, have at least one processed result, and match a
   * selfie row with selected = 1.
   */
  public override fun observeAllSelfies(): LiveData<Map<Pack, List<ProcessedSelfie>>> {
    // consume_time IS NULL is 0 for consumed packs and 1 for unconsumed ones, so consumed packs
    // come first by consume_time, then unconsumed ones, with pack_id breaking ties: a pack
    // consumed at 50 precedes one consumed at 80, and both precede an unconsumed pack.
    val _sql: String =
        "SELECT * FROM pack JOIN processed_selfie ON pack.pack_id = processed_selfie.out_pack_id AND (pack.is_pro=1 OR pack.generate_time > (strftime('%s','now') - 28*86400)*1000)JOIN selfie_table ON pack.selfie_hash = selfie_table.descriptor_hash AND selfie_table.selected = 1 ORDER BY pack.consume_time IS NULL, pack.consume_time, pack.pack_id ASC"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 0)
    // Listens on all three tables because a change to any of them can alter the join result.
    return __db.invalidationTracker.createLiveData(arrayOf("pack", "processed_selfie", "selfie_table"), false,
        object : Callable<Map<Pack, List<ProcessedSelfie>>?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): LinkedHashMap<Pack, ArrayList<ProcessedSelfie>> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "pack_id")
          val _cursorIndexOfGeneratedTime: Int = getColumnIndexOrThrow(_cursor, "generate_time")
          val _cursorIndexOfConsumedTime: Int = getColumnIndexOrThrow(_cursor, "consume_time")
          val _cursorIndexOfSelfieHash: Int = getColumnIndexOrThrow(_cursor, "selfie_hash")
          // is_pro is the column that is read into Pack's isLocal.
          val _cursorIndexOfIsLocal: Int = getColumnIndexOrThrow(_cursor, "is_pro")
          val _cursorIndexOfId_1: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_cursor, "preview_url")
          val _cursorIndexOfParam: Int = getColumnIndexOrThrow(_cursor, "param")
          val _cursorIndexOfShowed: Int = getColumnIndexOrThrow(_cursor, "showed")
          val _cursorIndexOfFullsizeLocalPath: Int = getColumnIndexOrThrow(_cursor, "fullsize_local_path")
          val _cursorIndexOfFullsizeRemoteUrl: Int = getColumnIndexOrThrow(_cursor, "fullsize_remote_url")
          val _cursorIndexOfOutPackId: Int = getColumnIndexOrThrow(_cursor, "out_pack_id")
          val _collectionPack: LinkedHashMap<Pack, ArrayList<ProcessedSelfie>> = LinkedHashMap<Pack, ArrayList<ProcessedSelfie>>()
          while (_cursor.moveToNext()) {
            val _pack: Pack
            val _tmpId: Int
            _tmpId = _cursor.getInt(_cursorIndexOfId)
            val _tmpGeneratedTime: Long
            _tmpGeneratedTime = _cursor.getLong(_cursorIndexOfGeneratedTime)
            val _tmpConsumedTime: Long?
            if (_cursor.isNull(_cursorIndexOfConsumedTime)) {
              _tmpConsumedTime = null
            } else {
              _tmpConsumedTime = _cursor.getLong(_cursorIndexOfConsumedTime)
            }
            val _tmpSelfieHash: String?
            if (_cursor.isNull(_cursorIndexOfSelfieHash)) {
              _tmpSelfieHash = null
            } else {
              _tmpSelfieHash = _cursor.getString(_cursorIndexOfSelfieHash)
            }
            val _tmpIsLocal: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfIsLocal)
            _tmpIsLocal = _tmp != 0
            // selfie_hash must be non-NULL or the !! throws. The Pack built from each row is the
            // map key, so rows whose packs are equal share one list.
            _pack = Pack(_tmpId,_tmpGeneratedTime,_tmpConsumedTime,_tmpSelfieHash!!,_tmpIsLocal)
            val _tmpProcessedSelfieCollection: ArrayList<ProcessedSelfie>?
            if (_collectionPack.containsKey(_pack)) {
              _tmpProcessedSelfieCollection = _collectionPack.get(_pack)!!
            } else {
              _tmpProcessedSelfieCollection = ArrayList<ProcessedSelfie>()
              _collectionPack.put(_pack, _tmpProcessedSelfieCollection)
            }
            if (!(_cursor.isNull(_cursorIndexOfId_1) && _cursor.isNull(_cursorIndexOfPreviewUrl)
                && _cursor.isNull(_cursorIndexOfParam) && _cursor.isNull(_cursorIndexOfShowed)
                && _cursor.isNull(_cursorIndexOfFullsizeLocalPath) &&
                _cursor.isNull(_cursorIndexOfFullsizeRemoteUrl) && _cursor.isNull(_cursorIndexOfOutPackId))) {
              val _tmpProcessedSelfie: ProcessedSelfie?
              val _tmpId_1: Int
              _tmpId_1 = _cursor.getInt(_cursorIndexOfId_1)
              val _tmpPreviewUrl: String?
              if (_cursor.isNull(_cursorIndexOfPreviewUrl)) {
                _tmpPreviewUrl = null
              } else {
                _tmpPreviewUrl = _cursor.getString(_cursorIndexOfPreviewUrl)
              }
              val _tmpParam: String?
              if (_cursor.isNull(_cursorIndexOfParam)) {
                _tmpParam = null
              } else {
                _tmpParam = _cursor.getString(_cursorIndexOfParam)
              }
              val _tmpShowed: Boolean
              val _tmp_1: Int
              _tmp_1 = _cursor.getInt(_cursorIndexOfShowed)
              _tmpShowed = _tmp_1 != 0
              val _tmpFullsizeLocalPath: String?
              if (_cursor.isNull(_cursorIndexOfFullsizeLocalPath)) {
                _tmpFullsizeLocalPath = null
              } else {
                _tmpFullsizeLocalPath = _cursor.getString(_cursorIndexOfFullsizeLocalPath)
              }
              val _tmpFullsizeRemoteUrl: String?
              if (_cursor.isNull(_cursorIndexOfFullsizeRemoteUrl)) {
                _tmpFullsizeRemoteUrl = null
              } else {
                _tmpFullsizeRemoteUrl = _cursor.getString(_cursorIndexOfFullsizeRemoteUrl)
              }
              val _tmpPackId: Int
              _tmpPackId = _cursor.getInt(_cursorIndexOfOutPackId)
              _tmpProcessedSelfie = ProcessedSelfie(_tmpPreviewUrl!!,_tmpParam!!,_tmpFullsizeLocalPath,_tmpId_1,_tmpFullsizeRemoteUrl,_tmpPackId,_tmpShowed)
              _tmpProcessedSelfieCollection.add(_tmpProcessedSelfie)
            }
          }
          // Keys keep query order, so iterating the map follows the consumed-first ordering.
          return _collectionPack
        } finally {
          _cursor.close()
        }
      }
    })
  }

  /**
   * Emits lastSync when user_visit holds a row with exactly that floor_time and 0 otherwise,
   * re-checked on every user_visit change: lastSync 500 yields 0 until insertUserVisit stores
   * floor_time 500, then 500.
   */
  public override fun observePack(lastSync: Long): LiveData<Long> {
    val _sql: String = "SELECT floor_time FROM user_visit WHERE floor_time == ?"
    val _statement: RoomSQLiteQuery = RoomSQLiteQuery.acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, lastSync)
    return __db.invalidationTracker.createLiveData(arrayOf("user_visit"), false, object : Callable<Long?> {
      protected fun finalize() {
        _statement.release()
      }

      public override fun call(): Long {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _result: Long
          // Only the first matching row is read. An empty cursor maps to 0L, so a stored
          // floor_time of 0 looks the same as no row.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getLong(0)
          } else {
            _result = 0L
          }
          return _result
        } finally {
          _cursor.close()
        }
      }
    })
  }
  /**
   * No type converters are listed: every column is read and written directly as an Int, a Long, a
   * String or a 0/1 boolean.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
