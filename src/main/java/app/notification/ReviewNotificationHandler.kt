/*
 * Responds to an opened OneSignal notification by bringing up MainActivity with a "Review" extra
 * of 1, but only when the notification's additional data has a "review" key.
 */
package app.notification

import android.content.Context
import android.content.Intent
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import net.cyteria.quran.view.activity.MainActivity
import org.json.JSONException

class ReviewNotificationHandler(val context: Context) : OneSignal.OSNotificationOpenedHandler {
    override fun notificationOpened(result: OSNotificationOpenedResult?) {
        try {
            // Null results and results whose additional data lacks a "review" key start nothing; a
            // JSONException is swallowed.
            if (result != null && result.notification.additionalData.has("review")) {
                val resultIntent = Intent(context.applicationContext, MainActivity::class.java)
                // NEW_TASK lets the activity start from a context that may not be an Activity;
                // CLEAR_TOP closes activities above an existing MainActivity in its task.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                resultIntent.putExtra("Review", 1)
                context.startActivity(resultIntent)
            }
        } catch (_: JSONException) {
        }
    }
}
