/*
 * Daily ayah widget that WidgetContent.fromProvider maps to Ayah.
 */
package net.cyteria.quran.widget

class DailyAyahWidgetOnlyAyah : DailyAyahWidget()
