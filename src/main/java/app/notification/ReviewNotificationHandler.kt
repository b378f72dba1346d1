package app.notification

import android.content.Context
import android.content.Intent
import com.onesignal.a2_2
import com.onesignal.z2_2
import net.cyteria.quran.view.activity.MainActivity
import org.json.JSONException

class ReviewNotificationHandler(val context: Context) : z2_2.u_2 {
    override fun a(result: a2_2?) {
        try {
            // Null results and results whose c.i lacks a "review" key start nothing; a
            // JSONException is swallowed.
            if (result != null && result.c.i.has("review")) {
                val resultIntent = Intent(context.applicationContext, MainActivity::class.java)
                // NEW_TASK lets a non-activity context start MainActivity.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                resultIntent.putExtra("Review", 1)
                context.startActivity(resultIntent)
            }
        } catch (_: JSONException) {
        }
    }
}
