/*
 * Provider for the small quick-actions home-screen widget. It keeps no state and schedules
 * nothing, and it leaves all drawing to updateQuickActionsSmallWidget for each instance.
 */
package net.cyteria.quran.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Each widget id is redrawn by updateQuickActionsSmallWidget, both on update and when its options
 * change.
 */
class QuickActionsSmallWidget : AppWidgetProvider() {
    /**
     * Adding the first instance and removing the last one need no setup or cleanup here.
     */
    override fun onEnabled(context: Context) {}

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        appWidgetIds.forEach { appWidgetId ->
            updateQuickActionsSmallWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {}

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        // The base call comes first, and the redraw follows only when the framework supplied both
        // the context and the manager.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        if (context != null && appWidgetManager != null) {
            updateQuickActionsSmallWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
