package com.dordatro.hearth

import android.app.Application

import com.dordatro.hearth.core.data.HearthDatabase
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.feature.cook.CookTimerService
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/** Tiny dependency container instantiated by [HearthApp]. */
class AppContainer(app: Application) {
    /**
     * Declared before repository because property initializers run in order and the repository
     * needs it.
     */
    val database: HearthDatabase = HearthDatabase.create(app)
    val repository: HearthRepository = HearthRepository(app, database)

    init {
        // In place before hydrate, which hands it the recovered cook session's commands.
        repository.commandHandler = CookTimerService.sink(app, repository)
    }

    /** Work that outlives a screen, such as telling the cook session the app went to the background. */
    val scope = MainScope()

    /** The store is loaded once per process; the activity and the timer service wait for it. */
    val hydration: Deferred<Unit> = scope.async { repository.hydrate() }
}
