package com.dordatro.hearth

import android.app.Application

/** Application subclass providing a manual DI container. */
class HearthApp : Application() {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
