package com.dordatro.hearth.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One row of the key-value store: a key and its JSON value. */
@Entity(tableName = "kv")
data class KvEntity(
    @PrimaryKey val key: String,
    val value: String,
)
