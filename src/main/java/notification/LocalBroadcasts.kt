package notification

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.cyteria.quran.App

/**
 * Sends intent to the receivers registered in this process.
 */
fun App.Companion.sendLocalBroadcast(intent: Intent) {
    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
}
