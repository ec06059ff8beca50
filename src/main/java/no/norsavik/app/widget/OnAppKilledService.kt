/*
 * When the app's task is removed, sends a "kill" broadcast to WidgetProvider, either one second
 * later by alarm or at once. createOnAppKilledIntent builds that broadcast and is also used by
 * OnAppKilledJobService. The service returns START_STICKY and refuses binding by returning null.
 */
package no.norsavik.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import no.norsavik.app.FlagBuilder

class OnAppKilledService: Service() {
    companion object {
        /**
         * Each call uses the same component, the same action and request code 0, so every call
         * names the same PendingIntent.
         */
        fun createOnAppKilledIntent(context: Context): PendingIntent {
            val intent = Intent(context, WidgetProvider::class.java)
            intent.action = "kill"

            val pendingIntent = PendingIntent.getBroadcast(context,
                0,
                intent,
                FlagBuilder.GetUpdateCurrentFlag()
            )

            return pendingIntent
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service if it is killed after starting.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        try {
            val alarmManager = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = createOnAppKilledIntent(this)

            // Without permission to schedule exact alarms, send the intent immediately
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    // RTC_WAKEUP measures time on the wall clock and wakes the device, so the
                    // broadcast fires about 1000 ms after the task is removed.
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1000,
                        pendingIntent
                    )
                }
                else {
                    // On Android 12 and later without exact-alarm permission, the broadcast goes
                    // out immediately instead.
                    pendingIntent.send()
                }
            }
            else {
                // Below Android 12 there is no canScheduleExactAlarms check, so the alarm is
                // always set.
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000,
                    pendingIntent
                )
            }
        }
        catch(_: Exception) {}
    }
}
