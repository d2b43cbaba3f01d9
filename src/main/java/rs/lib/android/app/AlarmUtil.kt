package rs.lib.android.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

object AlarmUtil {
    /**
     * Sends the intent at the GMT time, waking the device, idle or not. The alarm is inexact (no
     * permission needed): the system may deliver it somewhat later.
     */
    fun setAlarm(context: Context, time: Long, intent: PendingIntent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent)
    }
}
