/*
 * Each member forwards to one member of its receiver and returns it as is, except
 * AyahRange.reference, which builds a label, and Page.hizb, which wraps one in a Lazy.
 */
package app.ui

import android.content.Context
import app.audio.LocaleFormatter
import app.model.Bookmark
import app.model.BookmarkTafsir
import app.model.Favourite
import app.model.ParcelableTafsirNote
import app.quran.Ayah
import app.quran.Hizb
import app.quran.Juz
import app.quran.Page
import app.quran.Surah
import net.cyteria.quran.App
import net.cyteria.quran.other.SearchResultViewHolder
import net.cyteria.quran.store.AyahRange

// The names the index's lists (IndexListAdapter, BookmarkFragment, the clear-all tasks) use for
// members that the models, App and the log hold under other names.
internal val Favourite.surahNumber get() = sura
/**
 * Null when the ayah has no surah.
 */
internal val Ayah.surahNumber get() = surah?.number
internal val Favourite.id get() = key
internal fun Surah.localizedName() = name
internal val Surah.arabicName get() = nameAR
/**
 * Both spellings call getAyah and give the same ayah.
 */
internal fun Bookmark.ayah() = getAyah()
internal val Bookmark.ayah get() = getAyah()
internal val Bookmark.id get() = ayahId
internal val BookmarkTafsir.id get() = key
internal val BookmarkTafsir.tafsir get() = lazyTagName
internal val ParcelableTafsirNote.id get() = ayahId
internal fun Ayah.page() = page
internal fun Ayah.juz() = juz
internal fun Ayah.surah() = surah
/**
 * Computed at once from the page's first ayah; an empty page gives null.
 */
internal val Page.hizb: Lazy<Hizb?> get() = lazyOf(ayahs.firstOrNull()?.hizb)
internal fun Hizb.title() = hizbLabel
internal fun Juz.title() = name
internal fun AyahRange.ayah() = fromAyah
/**
 * Ayahs 5 to 7 give name:5-7; a range whose ends are the same ayah gives name:5.
 */
internal fun AyahRange.reference() = "${fromAyah.surah?.name}:" + fromAyah.numberInSurah +
    (if (toAyah != fromAyah) "-" + toAyah.numberInSurah else "")
internal fun SearchResultViewHolder.bindAyahTitle(ayah: Ayah) = buildAyahTitle(ayah)

/**
 * All three names give App.appContext.
 */
internal fun App.Companion.getAppContext(): Context = App.appContext
internal fun App.Companion.getContext(): Context = App.appContext
internal fun App.Companion.context(): Context = App.appContext
internal fun LocaleFormatter.loadFontFromPath() = LocaleFormatter.Fonts.loadFontFromPath()
