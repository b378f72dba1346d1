/*
 * Immutable data holder pairing indexQuran with its downloadSize value.
 */
package net.cyteria.quran.store

data class DownloadInfo(
    val indexQuran: Int,
    val downloadSize: Long
)
