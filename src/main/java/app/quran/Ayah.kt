/*
 * Models one ayah with its text variants, position ids and four translation texts, and resolves
 * related objects on demand. The surah, page, hizb and juz are looked up once from the loaders'
 * in-memory lists. next and previous query AyahStore again on every access. Glyph rectangles are
 * read from the Quran database on first use. Ayahs also travel through a Parcel, and writeToParcel
 * and CREATOR must keep the same field order.
 */
package app.quran

import android.os.Parcel
import android.os.Parcelable
import app.audio.LocaleFormatter
import app.model.Translation
import net.cyteria.quran.store.AyahStore
import net.cyteria.quran.store.QuranDatabaseHolder
import net.cyteria.quran.store.HizbLoader
import net.cyteria.quran.store.JuzLoader
import net.cyteria.quran.store.PageStore
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.store.TafsirDatabase
import net.cyteria.quran.store.TextStyle

class Ayah(
    val id: Int, // 0
    val originalText: String, // 1
    val simpleMinimal: String, // 2
    val searchText1: String, // 3
    val searchText2: String, // 4
    val searchText3: String, // 5
    val pageId: Int, // 6
    val surahId: Int, // 7
    val hizbId: Int, // 8
    val juzId: Int, // 9
    @JvmField val numberInSurah: Int, // 10
    val numberInJuz: Int, // 11
    val wordCount: Int, // 12
    val letterCount: Int, // 13
    val rukuNumber: Int, // 14
    val manzilNumber: Int, // 15
    val sajdaType: Int, // 16
    val lineNumber: Int, // 17
    val translationText1: String, // 18
    val translationText2: String, // 19
    val translationText3: String, // 20
    val translationText4: String, // 21
    val optionalIndex: Int? // 22
) : Ayah2(id + 10000) {

    val ayahNumber = id

    val surah by lazy {
        SurahLoader.surahs?.find { it.id == pageId }
    }
    val page by lazy {
        PageStore.pages?.find { it.id == surahId }
    }
    /**
     * Looked up on first access and cached by lazy, including a null result, which comes back when
     * HizbLoader.hizbs is null or no entry matches.
     */
    val hizb by lazy {
        HizbLoader.hizbs?.find { it.id == hizbId }
    }
    val juz by lazy {
        JuzLoader.juzs?.find { it.id == juzId }
    }
    /**
     * Computed again on each access; this property does not check whether ayahNumber + 1 exists.
     */
    val next
        get() = AyahStore.getAyah(ayahNumber + 1)
    val previous
        get() = AyahStore.getAyah(ayahNumber - 1)

    /**
     * Scans the page's ayahs for a numberInSurah one lower; the result is null when page is null
     * or no ayah matches.
     */
    val previousInPage
        get() = page
                ?.ayahs
                ?.asSequence()
                ?.find { it.numberInSurah == numberInSurah - 1 }
    val nextInPage
        get() = page
                ?.ayahs
                ?.asSequence()
                ?.find { it.numberInSurah == numberInSurah + 1 }

    /**
     * Loaded from the database on first read and kept afterwards. An empty result is stored as
     * null, so the query runs again on the next read.
     */
    var glyphs: List<Glyph>? = null
        get() {
            if (field == null) {
                val sql =
                    "SELECT id, minX, minY, maxX, maxY, [index], idAyah, lineNumber FROM " +
                            (if (LocaleFormatter.calendarMode == 2 && SettingsManager.Mushaf.current == TextStyle.Clean) "GlyphA" else "Glyph") +
                            " WHERE idAyah = ?"
                val cursor = QuranDatabaseHolder.QuranDbHelper.readableDatabase.rawQuery(sql, arrayOf(ayahNumber.toString()))
                val list = mutableListOf<Glyph>()
                // use closes the cursor even if reading a row throws. The column order in the
                // SELECT matches the Glyph constructor's argument order.
                cursor.use {
                    while (cursor.moveToNext()) {
                        val glyph = Glyph(
                            cursor.getInt(0),
                            cursor.getDouble(1),
                            cursor.getDouble(2),
                            cursor.getDouble(3),
                            cursor.getDouble(4),
                            cursor.getInt(5),
                            cursor.getInt(6),
                            cursor.getInt(7)
                        )
                        list += glyph
                    }
                }
                field = if (list.isEmpty())
                    null
                else list
            }
            return field
        }

    fun getTranslation(reference: Int) = TafsirDatabase.getTafsir(this, reference)

    /**
     * Maps translation.index to one of the stored texts; any index outside 2 to 5 falls back to
     * translationText1.
     */
    fun getTranslationText(translation: Translation) = when (translation.index) {
        2 -> translationText2
        3 -> translationText3
        4 -> translationText2
        5 -> translationText4
        else -> translationText1
    }

    fun getFormattedTranslation(translation: Translation): String {
        var translationText = getTranslationText(translation)
        // For Html text, only the <b> and <u> tags are stripped, with case-sensitive matching, so
        // "<b>In</b> the" becomes "In the". Any other tag is kept, and other formats are returned
        // unchanged.
        if (translation.format == Translation.TextFormat.Html) {
            listOf(
                "<b>" to "",
                "</b>" to "",
                "<u>" to "",
                "</u>" to ""
            ).forEach {
                translationText = translationText.replace(it.first, it.second, false)
            }
        }
        return translationText
    }

    override fun toString() = "Ayah(id:$ayahNumber)"

    /**
     * The write order here must match createFromParcel field for field, or every later field is
     * read into the wrong slot.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(originalText)
        dest.writeString(simpleMinimal)
        dest.writeString(searchText1)
        dest.writeString(searchText2)
        dest.writeString(searchText3)
        dest.writeInt(pageId)
        dest.writeInt(surahId)
        dest.writeInt(hizbId)
        dest.writeInt(juzId)
        dest.writeInt(numberInSurah)
        dest.writeInt(numberInJuz)
        dest.writeInt(wordCount)
        dest.writeInt(letterCount)
        dest.writeInt(rukuNumber)
        dest.writeInt(manzilNumber)
        dest.writeInt(sajdaType)
        dest.writeInt(lineNumber)
        dest.writeString(translationText1)
        dest.writeString(translationText2)
        dest.writeString(translationText3)
        dest.writeString(translationText4)
        // A 0 or 1 flag comes first, so the reader knows whether an index value follows.
        if (optionalIndex == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(optionalIndex)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Ayah> {
            override fun createFromParcel(source: Parcel): Ayah {
                // The !! assertions throw if a string slot in the parcel holds null.
                return Ayah(
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    if (source.readInt() == 0) null else source.readInt()
                )
            }

            override fun newArray(size: Int): Array<Ayah?> {
                return arrayOfNulls(size)
            }
        }
    }
}
