package net.cyteria.quran.widget

import android.appwidget.AppWidgetProvider

// TEMPORARY stand-ins for net/cyteria/quran/widget/*.kt (wait-listed), named by AppGroupStore's
// update broadcasts. Delete this file when the widgets are brought in.
open class DailyAyahWidget : AppWidgetProvider()
class DailyAyahWidgetOnlyAyah : DailyAyahWidget()
class DailyAyahWidgetOnlyTranslation : DailyAyahWidget()
class QuickActionsWidget : AppWidgetProvider()
class QuickActionsSmallWidget : AppWidgetProvider()
