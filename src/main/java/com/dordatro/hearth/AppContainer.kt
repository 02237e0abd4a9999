package com.dordatro.hearth

import android.app.Application

import com.dordatro.hearth.core.data.HearthDatabase
import com.dordatro.hearth.core.data.HearthRepository

/** Tiny dependency container instantiated by [HearthApp]. */
class AppContainer(app: Application) {
    /**
     * Declared before repository because property initializers run in order and the repository
     * needs it.
     */
    val database: HearthDatabase = HearthDatabase.create(app)
    val repository: HearthRepository = HearthRepository(app, database)
}
