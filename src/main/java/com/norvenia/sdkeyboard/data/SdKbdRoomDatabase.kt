/*
 * Provides one process-wide Room database file named sd_keyboard with the selfie and pack tables,
 * and exposes the selfie DAO. getDatabase builds it lazily under a lock.
 */
package com.norvenia.sdkeyboard.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ProcessedSelfie::class, Pack::class],
    version = 1,
    exportSchema = false
)
abstract class SdKbdRoomDatabase: RoomDatabase() {
    abstract fun selfieDao(): SelfieDao

    companion object {
        @Volatile
        private var INSTANCE: SdKbdRoomDatabase? = null

        fun getDatabase(context: Context): SdKbdRoomDatabase =
            INSTANCE ?: synchronized(this) {
                // A second check inside the lock stops two threads that both saw null from
                // building two databases.
                INSTANCE?.let { return@synchronized it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SdKbdRoomDatabase::class.java,
                    "sd_keyboard"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
    }
}
