/*
 * Room entity for the pack table. Each row records when a pack was generated, an optional
 * consumption time, a selfie hash and a local flag. When id is left at 0, Room assigns it on
 * insert.
 */
package com.norvenia.sdkeyboard.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.norvenia.sdkeyboard.data.TimeOfPack.Companion.formatTime

@Entity(tableName = "pack")
data class Pack(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    @ColumnInfo(name = "generated_time")
    val generatedTime: Long,
    @ColumnInfo(name = "consumed_time")
    val consumedTime: Long? = null,
    @ColumnInfo(name = "selfie_hash")
    val selfieHash: String,
    @ColumnInfo(name = "local")
    val isLocal: Boolean,
) {
    override fun toString(): String {
        // Only the first three characters of the hash are printed.
        return "{id=$id,gen=${generatedTime.formatTime()},cons=${consumedTime.formatTime()},src='${selfieHash.take(3)}'}"
    }
}
