/*
 * Five plain content kinds that carry nothing beyond name and ordinal.
 */
package net.cyteria.quran.store

enum class ContentType {
    AudioSegment,
    Timing,
    Bismillah,
    Translation,
    Tafsir
}
