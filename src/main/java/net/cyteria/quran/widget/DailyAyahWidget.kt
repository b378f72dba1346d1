/*
 * Home-screen widget provider that redraws each daily ayah widget instance with content chosen by
 * its concrete class, then sets a one-shot alarm for just after the next midnight. When that
 * alarm's broadcast comes back with scheduledUpdateAction, onReceive asks AppGroupStore to update
 * all widgets. The widget's normal update then arrives through onUpdate, which sets the next
 * alarm, so the refresh repeats daily. The subclasses change nothing except what
 * WidgetContent.fromProvider returns.
 */
package net.cyteria.quran.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import net.cyteria.quran.store.AppGroupStore
import java.util.Calendar

open class DailyAyahWidget : AppWidgetProvider() {
    val scheduledUpdateAction = "net.cyteria.quran_persian.SCHEDULED_UPDATE"

    override fun onEnabled(context: Context) {}

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // The content is worked out once and used for every id in this batch.
        val widgetContent = WidgetContent.fromProvider(this)

        appWidgetIds.forEach { appWidgetId ->
            updateDailyAyahWidget(context, appWidgetManager, appWidgetId, widgetContent)
        }

        // Schedule the next refresh for one second after midnight tomorrow
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The intent always targets DailyAyahWidget itself, even when a subclass handles the
        // update.
        val intent = Intent(context, DailyAyahWidget::class.java)
        intent.action = scheduledUpdateAction
        // The same context, request code 0 and an equal intent give back the same PendingIntent
        // each time, so AlarmManager.set replaces the earlier alarm instead of adding one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        // At 15:30 today, the set calls give 00:00:01 today, and adding one day gives 00:00:01
        // tomorrow.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 1)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_YEAR, 1)

        // This is an absolute wall-clock time in epoch milliseconds, which is what RTC_WAKEUP
        // expects.
        val intervalMillis = calendar.timeInMillis

        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            intervalMillis,
            pendingIntent,
        )
    }

    override fun onDisabled(context: Context) {}

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // The framework types these as nullable, so the redraw is skipped when either one is
        // missing.
        if (context != null && appWidgetManager != null) {
            updateDailyAyahWidget(
                context,
                appWidgetManager,
                appWidgetId,
                WidgetContent.fromProvider(this),
            )
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives a null action, and equals then returns false.
        if (intent?.action.equals(scheduledUpdateAction, false)) {
            AppGroupStore.updateAllWidgets()
        }
        // super still dispatches the standard widget broadcasts, such as updates, to onUpdate and
        // the other callbacks.
        super.onReceive(context, intent)
    }
}
