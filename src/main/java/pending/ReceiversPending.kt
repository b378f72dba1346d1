package net.cyteria.quran.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// TEMPORARY stand-in for net/cyteria/quran/receiver/AlarmReceiver.kt (wait-listed), named by
// ReminderNotifier's PendingIntents. Delete this file when AlarmReceiver.kt is brought in.
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
