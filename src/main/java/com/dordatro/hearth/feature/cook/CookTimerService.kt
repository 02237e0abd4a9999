/*
 * Keeps the cook timer going as a foreground service. Each pass calls the repository's tick, reads
 * the resulting state and posts a notification with the recipe title, step number and countdown.
 * It then sleeps for a cadence chosen from the remaining time. As soon as the session's timer is
 * no longer RUNNING, the loop ends and the service removes its notification and stops. The
 * companion turns the repository's CookCommands into service starts, exact alarms and a completion
 * chime, so the repository drives the service and the service only reads state back.
 */
package com.dordatro.hearth.feature.cook

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.dordatro.hearth.HearthApp
import com.dordatro.hearth.core.data.HearthRepository
import com.dordatro.hearth.core.domain.CookCommand
import com.dordatro.hearth.core.domain.CookMath
import com.dordatro.hearth.core.model.Settings
import com.dordatro.hearth.core.model.TimerState
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Ticks the cook session while its timer runs, in the foreground with the step's countdown, and
 *  stops once no timer runs. */
class CookTimerService : Service() {
    /**
     * This is a main-thread scope. Cancelling it in onDestroy also ends the ticking loop.
     */
    private val scope = MainScope()
    private var ticking: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Cook timer", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started as a foreground service, so it goes to the foreground at once, even to stop again.
        startForeground(NOTIFICATION_ID, notification(""))
        // A repeated start while the loop is alive, such as StartTimer followed by the alarm,
        // reuses that loop. A second loop would call tick twice per pass.
        if (ticking?.isActive != true) ticking = scope.launch { tickWhileRunning() }
        // Not sticky, so the system does not recreate the service after the process dies. The
        // armed alarm is what starts it again at the deadline.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun tickWhileRunning() {
        val container = (application as HearthApp).container
        // The service can be started by the alarm in a fresh process, so tick must wait until the
        // store is loaded.
        container.hydration.await()
        val repo = container.repository
        while (true) {
            repo.tick()
            val s = repo.state.value
            val cook = s.cook
            // This is checked after tick, so a tick that finishes the timer ends the loop without
            // posting another notification. A null cook session also ends it.
            if (cook?.timerState != TimerState.RUNNING) break
            // If the recipe is missing, the title is empty and the text begins with the separator.
            val title = s.recipes.firstOrNull { it.id == cook.recipeId }?.title.orEmpty()
            // stepIndex is zero-based, so index 2 shows as "Step 3".
            val text = "$title · Step ${cook.stepIndex + 1} · ${CookMath.formatCountdown(cook.remainingMs)}"
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(text))
            delay(CookMath.tickCadenceMs(cook.remainingMs))
        }
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Cook Mode")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    companion object {
        private const val CHANNEL = "cook-timer"
        private const val NOTIFICATION_ID = 1
        private const val CHIME_MS = 600

        fun start(context: Context) {
            context.startForegroundService(Intent(context, CookTimerService::class.java))
        }

        // The request code, intent and flags are the same on every call, so ArmAlarm and
        // CancelAlarm get matching PendingIntents and the cancel reaches the armed alarm.
        private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getForegroundService(
            context, 0, Intent(context, CookTimerService::class.java), PendingIntent.FLAG_IMMUTABLE,
        )

        /** The repository's command sink. */
        fun sink(context: Context, repo: HearthRepository): (List<CookCommand>) -> Unit = { commands ->
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (c in commands) when (c) {
                is CookCommand.StartTimer -> start(context)
                // Starts the service at the deadline, so the timer completes even if the process
                // was gone.
                is CookCommand.ArmAlarm -> alarms.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, c.deadline, alarmIntent(context),
                )
                CookCommand.CancelAlarm -> alarms.cancel(alarmIntent(context))
                // The service stops by itself once no timer runs.
                CookCommand.CancelTimer -> Unit
                // Settings are read when the command is handled, so a change to Sound or Haptics
                // applies to the very next chime.
                CookCommand.CompleteChime -> chime(context, repo.state.value.settings)
            }
        }

        private fun chime(context: Context, settings: Settings) {
            if (settings.sound) {
                val tone = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, CHIME_MS)
                // The generator is released after twice the tone length, 1200 ms for the 600 ms
                // beep, so the beep plays out before release.
                Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, CHIME_MS * 2L)
            }
            if (settings.haptics) {
                context.getSystemService(Vibrator::class.java)
                    ?.vibrate(VibrationEffect.createOneShot(CHIME_MS.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }
}
