/*
 * Lists four store vendors as plain constants with no data or behavior.
 */
package net.cyteria.quran.other

enum class StoreVendor {
    GooglePlay,
    AppGallery,
    Cafebazaar,
    Myket
}
