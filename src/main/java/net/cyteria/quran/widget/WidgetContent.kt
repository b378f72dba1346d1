/*
 * Names which parts of a daily ayah a widget shows, and picks one from the provider's concrete
 * class.
 */
package net.cyteria.quran.widget

import android.appwidget.AppWidgetProvider

enum class WidgetContent(value: Int) {
    AyahAndTranslation(1),
    Ayah(2),
    Translation(3),
    ;

    companion object {
        fun fromProvider(provider: AppWidgetProvider): WidgetContent {
            // Only the two subclasses map to narrower content. The base DailyAyahWidget and any
            // other provider get AyahAndTranslation.
            return when (provider) {
                is DailyAyahWidgetOnlyAyah -> Ayah
                is DailyAyahWidgetOnlyTranslation -> Translation
                else -> AyahAndTranslation
            }
        }
    }
}
