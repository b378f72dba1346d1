package com.onesignal

import android.content.Context
import org.json.JSONObject

// TEMPORARY stand-in until the stubs branch's OneSignal stand-in lands: the OneSignal 4.x members
// App and ReviewNotificationHandler call. Push is not delivered. Delete this file then.
object OneSignal {
    private val tags = HashMap<String, String>()
    private var handler: OSNotificationOpenedHandler? = null

    @JvmStatic fun initWithContext(context: Context) {}
    @JvmStatic fun setAppId(appId: String) {}
    @JvmStatic fun setNotificationOpenedHandler(h: OSNotificationOpenedHandler?) { handler = h }
    @JvmStatic fun sendTag(key: String, value: String) { tags[key] = value }

    interface OSNotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenedResult?)
    }
}

class OSNotification(val additionalData: JSONObject)

class OSNotificationOpenedResult(val notification: OSNotification)
