/*
 * Builds no UI until the store has finished hydrating, then hosts the Compose root. The start and
 * stop callbacks tell the repository whether the app is in the foreground or the background. The
 * screen and every visibility update await the same hydration, so no repository call runs against
 * an unloaded store.
 */
package com.dordatro.hearth

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.dordatro.hearth.core.model.Visibility
import com.dordatro.hearth.feature.shell.HearthRoot
import kotlinx.coroutines.launch

/** The app's start: shows [HearthRoot] once the store is hydrated, and tells the cook session
 *  whether the app is on screen. */
class MainActivity : ComponentActivity() {
    private val container get() = (application as HearthApp).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            container.hydration.await()
            setContent { HearthRoot(container.repository) }
        }
    }

    override fun onStart() {
        super.onStart()
        setVisibility(Visibility.FOREGROUND)
    }

    override fun onStop() {
        setVisibility(Visibility.BACKGROUND)
        super.onStop()
    }

    private fun setVisibility(v: Visibility) {
        // This launches in the container's scope, not lifecycleScope, so the update is not tied to
        // this activity's lifecycle.
        container.scope.launch {
            container.hydration.await()
            container.repository.setVisibility(v)
        }
    }
}
