/*
 * Serves as the base activity: it wraps its context with ViewPump, applies the stored locale on
 * creation, and keeps the window's keep-screen-on flag in line with the auto-lock setting. The
 * flag is applied once in onCreate and again each time a local broadcast reports that the
 * auto-lock setting changed. The receiver is registered in onCreate and unregistered in onDestroy.
 * While resumed, the activity publishes itself as App.currentActivity and clears that on pause.
 */
package app.quran.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.audio.SettingsNotifications
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import net.cyteria.quran.App
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran.store.SettingsManager

@SuppressLint("Registered")
open class BaseQuranActivity : AppCompatActivity() {
	val screenReceiver = ScreenStateReceiver()

	override fun attachBaseContext(newBase: Context) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		LanguageManager.applyLocale(baseContext)
		updateKeepScreenOn()

		val broadcastManager = LocalBroadcastManager.getInstance(App.instance)
		// Registered on the LocalBroadcastManager of the App instance, so onDestroy has to
		// unregister through that same instance.
		broadcastManager.registerReceiver(screenReceiver, IntentFilter(SettingsNotifications.autoLockDisabledChangeNotification))
	}

	override fun onDestroy() {
		super.onDestroy()
		try {
			LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(screenReceiver)
		} catch (e: Exception) {
			// unregistering is best effort
		}
	}

	public override fun onPause() {
		App.currentActivity = null
		super.onPause()
	}

	public override fun onResume() {
		App.currentActivity = this
		super.onResume()
	}

	inner class ScreenStateReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			when (intent.action) {
				SettingsNotifications.autoLockDisabledChangeNotification -> {
					updateKeepScreenOn()
				}
			}
		}
	}

	fun updateKeepScreenOn() {
		// Reads the setting on every call, so calling this again after a change is enough to apply
		// the new value.
		if (SettingsManager.Display.isAutoLockDisabled) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}
}
