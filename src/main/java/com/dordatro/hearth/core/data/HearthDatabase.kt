/*
 * Room database with one key-value table of KvEntity rows, reached through kv().
 */
package com.dordatro.hearth.core.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [KvEntity::class], version = 1, exportSchema = false)
abstract class HearthDatabase : RoomDatabase() {
    abstract fun kv(): KvDao

    companion object {
        /**
         * A schema version change with no migration wipes stored data instead of failing.
         */
        fun create(context: Context): HearthDatabase =
            Room.databaseBuilder(context, HearthDatabase::class.java, "hearth.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
