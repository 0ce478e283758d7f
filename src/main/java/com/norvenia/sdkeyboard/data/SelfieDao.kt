/*
 * Reads and writes selfies, their packs, each pack's processed selfies and user visits. Packs find
 * their selfie by descriptor hash, and processed selfies find their pack by id, so most queries
 * join across those links. The LiveData queries re-run when the tables they read change, and
 * selected = 1 decides which selfies they follow.
 */
package com.norvenia.sdkeyboard.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface SelfieDao {
    /**
     * The selfies at these idx values, in idx order, each with the processed_selfie rows of its
     * packs that are pro or at most 28 days old.
     */
    @Transaction
    @Query("SELECT * FROM selfie_table LEFT JOIN pack ON selfie_table.descriptor_hash = pack.selfie_hash AND (pack.is_pro=1 OR pack.generate_time > (strftime('%s','now') - 28*86400)*1000)LEFT JOIN processed_selfie ON pack.pack_id = processed_selfie.out_pack_id WHERE selfie_table.idx IN(:idx) ORDER BY selfie_table.idx ASC")
    suspend fun insertSelfies(idx: ArrayList<Int>): Map<Selfie, List<ProcessedSelfie>>

    @Transaction
    @Update
    suspend fun updateSelfie(selfie: Selfie)

    /**
     * With foreign keys on, this also removes the selfie's packs and their processed selfies.
     */
    @Query("DELETE FROM selfie_table WHERE idx = :index")
    suspend fun deleteSelfie(index: Int)

    @Query("UPDATE processed_selfie SET fullsize_remote_url = :rUri, fullsize_local_path = :lUri WHERE id = :id")
    suspend fun updateUris(id: Int, rUri: String?, lUri: String?)

    @RewriteQueriesToDropUnusedColumns
    @Query("SELECT * FROM selfie_table")
    suspend fun getAllSelfies(): List<Selfie>

    /**
     * REPLACE makes a repeated floor_time overwrite the existing row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUserVisit(userVisit: UserVisit): Long

    @Update
    suspend fun updateAll(selfies: ArrayList<ProcessedSelfie>)

    @Query("UPDATE selfie_table SET selected = :selected WHERE idx = :index")
    suspend fun setSelected(index: Int, selected: Boolean)

    @Query("DELETE FROM selfie_table")
    fun deleteAll()

    @Insert
    suspend fun insertPack(pack: Pack): Long

    @Query("UPDATE pack SET consume_time = :consumeTime WHERE pack_id = :index")
    suspend fun setPackConsumeTime(index: Int, consumeTime: Long)

    @Query("DELETE FROM pack WHERE pack_id = :packId")
    suspend fun deletePack(packId: Int)

    @Query("DELETE FROM processed_selfie WHERE out_pack_id = :packId")
    suspend fun deleteProcessed(packId: Int)

    /**
     * Gives each unconsumed pack's remaining room: its cap minus its processed rows. For a pro
     * pack with 3 rows, that is MAX_ITEM_COUNT + PRO_MAX_ITEM_COUNT_DIFF - 3. The inner join
     * leaves out packs with no rows, and the pack id comes back as selfieIdx.
     */
    @Query("SELECT p.pack_id as selfieIdx, (CASE p.is_pro WHEN 1 THEN ${Gallery.MAX_ITEM_COUNT} + ${Gallery.PRO_MAX_ITEM_COUNT_DIFF} ELSE ${Gallery.MAX_ITEM_COUNT} END - count(s.showed)) as count " +
            "FROM pack AS p " +
            "INNER JOIN processed_selfie AS s ON p.pack_id = s.out_pack_id " +
            "WHERE consume_time IS NULL " +
            "GROUP BY p.pack_id")
    suspend fun getPackBuffers(): List<PackBuffer>

    data class PackBuffer(val selfieIdx: Int, val count: Int)

    @RewriteQueriesToDropUnusedColumns
    @Query("SELECT * FROM selfie_table WHERE selected = 1")
    fun observeSelected(): LiveData<List<Selfie>>

    @RewriteQueriesToDropUnusedColumns
    @Query("SELECT floor_time FROM user_visit WHERE floor_time == :lastSync")
    fun observePack(lastSync: Long): LiveData<Long>

    @RewriteQueriesToDropUnusedColumns
    @Query("SELECT * FROM processed_selfie WHERE out_pack_id = :packId")
    fun observeSelfie(packId: Int): LiveData<List<ProcessedSelfie>>

    /**
     * Keeps only pro packs or packs whose generate_time, in milliseconds, falls within the last
     * 28*86400 = 2,419,200 seconds. Consumed packs come first in consume_time order, because IS
     * NULL is 0 for them, followed by unconsumed packs by pack_id.
     */
    @RewriteQueriesToDropUnusedColumns
    @Query("SELECT * FROM pack JOIN processed_selfie ON pack.pack_id = processed_selfie.out_pack_id AND (pack.is_pro=1 OR pack.generate_time > (strftime('%s','now') - 28*86400)*1000)JOIN selfie_table ON pack.selfie_hash = selfie_table.descriptor_hash AND selfie_table.selected = 1 ORDER BY pack.consume_time IS NULL, pack.consume_time, pack.pack_id ASC")
    fun observeAllSelfies(): LiveData<Map<Pack, List<ProcessedSelfie>>>

    /**
     * Follows the unconsumed pack of a selected selfie. If several packs qualify, SQLite uses the
     * subquery's first row; if none do, the list is empty. Rows with showed = 0 come first.
     */
    @RewriteQueriesToDropUnusedColumns
    @Query("SELECT * FROM processed_selfie " +
            "WHERE out_pack_id = (SELECT p.pack_id FROM pack AS p " +
            "INNER JOIN selfie_table AS t ON p.selfie_hash = t.descriptor_hash " +
            "WHERE t.selected = 1 AND p.consume_time IS NULL) " +
            "ORDER BY showed")
    fun observeProcessed(): LiveData<List<ProcessedSelfie>>
}
