package rs.lib.android.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannelUtil {
    /**
     * Creates the channel, or renames the one with this id (its importance stays as the user set
     * it). importance is one of NotificationManager.IMPORTANCE_*.
     */
    fun createChannel(context: Context, id: String, name: String, description: String?, importance: Int) {
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }
}
