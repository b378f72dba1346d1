/*
 * When the time zone, clock or date changes, reschedules all reminder alarms through
 * ReminderNotifier and asks every home-screen widget to refresh; any other action, or a null
 * intent, is ignored.
 */
package net.cyteria.quran.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.cyteria.quran.store.AppGroupStore
import net.cyteria.quran.store.ReminderNotifier

class TimeChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> {
                ReminderNotifier.ReminderScheduler.rescheduleAll()
                AppGroupStore.updateAllWidgets()
            }
        }
    }
}
