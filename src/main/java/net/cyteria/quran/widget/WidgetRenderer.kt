package net.cyteria.quran.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import net.cyteria.quran.store.AppGroupStore
import net.cyteria.quran.store.DailyAyahRepository
import net.cyteria.quran.store.ShortcutAction
import net.cyteria.quran.view.activity.LaunchActivity
import net.cyteria.quran_persian.R
import java.util.Date

/**
 * Draws one daily-ayah widget from the ayahs saved in the shared defaults. Tapping it opens the
 * ayah, as the Daily Ayah notification does.
 */
fun updateDailyAyahWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, widgetContent: WidgetContent) {
    val views = RemoteViews(context.packageName, R.layout.widget_daily_ayah)
    val ayah = DailyAyahRepository.resolveDailyAyah(Date())
    views.setTextViewText(R.id.ayah, ayah?.originalText ?: "")
    views.setTextViewText(R.id.translation, ayah?.text ?: "")
    views.setTextViewText(R.id.reference, ayah?.reference ?: "")
    views.setViewVisibility(R.id.ayah, if (widgetContent == WidgetContent.Translation) View.GONE else View.VISIBLE)
    views.setViewVisibility(R.id.translation,
        if (widgetContent == WidgetContent.Ayah || ayah?.text.isNullOrEmpty()) View.GONE else View.VISIBLE)
    views.setInt(R.id.layout, "setLayoutDirection", layoutDirection())
    if (ayah != null) {
        val intent = Intent(context, LaunchActivity::class.java).apply {
            putExtra("idAyah", ayah.id)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        views.setOnClickPendingIntent(R.id.layout, PendingIntent.getActivity(context, appWidgetId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * The quick-actions widget: play or pause the last ayah, index and search, with the last played
 * ayah and its recitation.
 */
fun updateQuickActionsWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val views = quickActionsViews(context, R.layout.widget_quick_actions_large)
    views.setTextViewText(R.id.lastPlayInfo, AppGroupStore.lastPlayInfo ?: ShortcutAction.Play.label)
    views.setTextViewText(R.id.recitationInfo, AppGroupStore.recitationInfo ?: "")
    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * The small quick-actions widget: the same three actions without the texts.
 */
fun updateQuickActionsSmallWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    appWidgetManager.updateAppWidget(appWidgetId, quickActionsViews(context, R.layout.widget_quick_actions))
}

private fun quickActionsViews(context: Context, layoutId: Int): RemoteViews {
    val views = RemoteViews(context.packageName, layoutId)
    // While playing, the first action pauses, as the launcher shortcut does.
    val playAction = if (AppGroupStore.isPlaying) ShortcutAction.Pause else ShortcutAction.Play
    views.setImageViewResource(R.id.widgetPlay,
        if (playAction == ShortcutAction.Pause) R.drawable.ic_shortcut_pause else R.drawable.ic_shortcut_play)
    views.setContentDescription(R.id.widgetPlay, playAction.label)
    listOf(R.id.widgetPlay to playAction, R.id.widgetIndex to ShortcutAction.Index, R.id.widgetSearch to ShortcutAction.Search)
        .forEach { (viewId, action) ->
            val intent = Intent(context, LaunchActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setAction(action.actionId)
            views.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
    views.setInt(R.id.layout, "setLayoutDirection", layoutDirection())
    return views
}

/**
 * The widgets follow the language kept in the shared defaults: Arabic and Persian right to left.
 */
private fun layoutDirection() =
    if (AppGroupStore.language.direction() == 1) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
