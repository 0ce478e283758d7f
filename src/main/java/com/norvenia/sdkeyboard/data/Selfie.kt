/*
 * Row of selfie_table, keyed by idx. descriptorHash must be unique across rows, since pack rows
 * point at it and are cascade-deleted with their selfie; selected is stored as INTEGER.
 */
package com.norvenia.sdkeyboard.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "selfie_table",
    primaryKeys = ["idx"],
    indices = [Index(value = ["descriptor_hash"], unique = true)],
)
data class Selfie (
    @ColumnInfo(name = "idx")
    val index: Int,
    @ColumnInfo(name = "local_uri")
    val localUri: String,
    @ColumnInfo(name = "remote_uri")
    val remoteUri: String,
    @ColumnInfo(name = "descriptor")
    val descriptor: String,
    @ColumnInfo(name = "descriptor_hash")
    val descriptorHash: String,
    @ColumnInfo(name = "preview")
    val preview: String,
    @ColumnInfo(name = "selected")
    val selected: Boolean,
)
