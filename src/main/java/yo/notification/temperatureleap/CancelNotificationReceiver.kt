/*
 * Receives the alarm broadcast and removes the temperature leap notification; the id 33 must match
 * the id the controller posts under, or the wrong notification (or none) is cancelled.
 */
package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import rs.lib.Logger

/**
 * Receives PendingIntent from the AlarmManager and cancels the temperature leap notification
 */
class CancelNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.log("CancelTemperatureLeapNotificationReceiver", "onReceive")

        if (context == null) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(33)
    }
}
