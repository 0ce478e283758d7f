/*
 * Room entity for one processed selfie row in a pack. It holds a remote preview URL, a parameter
 * string, and full-size local and remote paths that can be filled in later. Equality, hashing and
 * toString are written by hand over the same seven stored fields.
 */
package com.norvenia.sdkeyboard.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "processed_selfie")
class ProcessedSelfie(
    @ColumnInfo(name = "preview_remote_path")
    val previewUrl: String,
    val param: String,
    @ColumnInfo(name = "fullsize_local_path")
    var fullsizeLocalPath: String? = null,
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    @ColumnInfo(name = "fullsize_remote_path")
    var fullsizeRemoteUrl: String? = null,
    @ColumnInfo(name = "pack_id")
    val packId: Int,
    val showed: Boolean = false,
) {

    /**
     * Every stored property, including the two mutable paths, takes part, so two rows differing
     * only in a full-size path are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProcessedSelfie) return false
        if (id != other.id) return false
        if (previewUrl != other.previewUrl) return false
        if (param != other.param) return false
        if (showed != other.showed) return false
        if (fullsizeLocalPath != other.fullsizeLocalPath) return false
        if (fullsizeRemoteUrl != other.fullsizeRemoteUrl) return false
        return packId == other.packId
    }

    /**
     * The hash uses the same fields as equals, so equal selfies hash alike. Changing a full-size
     * path changes the hash, so it should not be changed while the object is a key in a hash-based
     * collection.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + previewUrl.hashCode()
        result = 31 * result + param.hashCode()
        result = 31 * result + (if (showed) 1 else 0)
        result = 31 * result + (fullsizeLocalPath?.hashCode() ?: 0)
        result = 31 * result + (fullsizeRemoteUrl?.hashCode() ?: 0)
        result = 31 * result + packId
        return result
    }

    override fun toString(): String {
        return "ProcessedSelfie(id=$id, previewUrl=$previewUrl, param=$param, showed=$showed, " +
            "fullsizeLocalPath=$fullsizeLocalPath, fullsizeRemoteUrl=$fullsizeRemoteUrl, packId=$packId)"
    }
}
