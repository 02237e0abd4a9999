/*
 * Room DAO over the kv table: observe all rows as a stream, read or delete one by key, and upsert
 * by replace.
 */
package com.dordatro.hearth.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface KvDao {
    /** Observe every row in the store. */
    @Query("SELECT * FROM kv")
    fun observeAll(): Flow<List<KvEntity>>

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM kv WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): KvEntity?

    /** Upsert a single row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: KvEntity)

    @Query("DELETE FROM kv WHERE `key` = :key")
    suspend fun delete(key: String)
}
