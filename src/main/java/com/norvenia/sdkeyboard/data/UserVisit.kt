package com.norvenia.sdkeyboard.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per hour in which the keyboard was opened; floorTime is that hour's start.
 */
@Entity(tableName = "user_visit")
data class UserVisit(
    @PrimaryKey
    @ColumnInfo(name = "floor_time")
    val floorTime: Long,
)
