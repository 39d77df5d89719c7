/*
 * Base for context wrappers that set and cancel wake-up alarms through the system AlarmManager,
 * and that can run a subclass's doWork on a new thread. Subclasses supply doWork and the
 * PendingIntent, and cancelling needs a PendingIntent matching the one that was scheduled.
 */
package app.common

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

abstract class AlarmScheduler(base: Context) : ContextWrapper(base) {

    protected abstract fun doWork()

    protected fun cancelAlarm(alarmIntent: PendingIntent) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent)
        // Besides removing the alarm, cancelling the PendingIntent itself leaves it unusable for
        // later sends.
        alarmIntent.cancel()
    }

    protected fun scheduleAlarm(alarmIntent: PendingIntent, timeInMillis: Long) {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Uses the most exact call the running API level offers; every branch uses RTC_WAKEUP, so
        // timeInMillis is wall-clock epoch time.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                // Wakes up the device in Doze Mode
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis, alarmIntent
                )
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                // Wakes up the device in Idle Mode
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis, alarmIntent
                )
            }

            else -> {
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis, alarmIntent
                )
            }
        }
    }

    /**
     * Runs doWork on a new background thread.
     */
    protected fun runInBackground() {
        // Each call starts its own thread, so overlapping calls can run doWork at the same time.
        val thread = Thread(object : Runnable {
            override fun run() {
                this@AlarmScheduler.doWork()
            }
        })
        thread.start()
    }
}
