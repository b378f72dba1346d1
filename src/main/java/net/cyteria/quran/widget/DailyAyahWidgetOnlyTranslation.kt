/*
 * Daily ayah widget that WidgetContent.fromProvider maps to Translation.
 */
package net.cyteria.quran.widget

class DailyAyahWidgetOnlyTranslation : DailyAyahWidget()
