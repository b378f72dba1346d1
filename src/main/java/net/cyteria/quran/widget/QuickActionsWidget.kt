package net.cyteria.quran.widget

import accessibility.AccessibilityUtil
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Each widget id is redrawn by AccessibilityUtil.updateWidget, both on update and when its options
 * change.
 */
class QuickActionsWidget : AppWidgetProvider() {
    override fun onEnabled(context: Context) {}

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        appWidgetIds.forEach { appWidgetId ->
            AccessibilityUtil.updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {}

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        // The base handler runs first.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Either argument may be null; the redraw is skipped then.
        if (context != null && appWidgetManager != null) {
            AccessibilityUtil.updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
