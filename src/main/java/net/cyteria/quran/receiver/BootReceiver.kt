/*
 * Re-arms every reminder alarm through ReminderNotifier once the device has booted, including the
 * locked-boot stage and the reboot and quick-boot actions; a null intent or any other action
 * returns without doing anything.
 */
package net.cyteria.quran.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.cyteria.quran.store.ReminderNotifier

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action ?: return) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.REBOOT",
            "android.intent.action.QUICKBOOT_POWERON" -> {
                ReminderNotifier.ReminderScheduler.rescheduleAll()
            }
        }
    }
}
