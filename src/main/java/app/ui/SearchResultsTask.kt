/*
 * Builds search results for the search fragment in up to two groups: first the surahs whose names
 * or keywords match the query, then the ayahs whose text matches in Quran or Translation mode.
 * Groups are appended to a list the caller passes in, and the match count goes into a shared
 * IntRef, so results reach the caller as well as the fragment's fields. Other modes add no groups
 * and leave the counter unchanged, but still overwrite resultGroups and resultCount.
 */
package app.ui

import app.audio.CalendarMode
import app.model.Translation
import app.quran.Ayah
import app.quran.Ayah2
import app.quran.Surah
import app.util.AudioTypeUtils
import kotlin.jvm.internal.Ref
import net.cyteria.quran.store.SurahLoader
import net.cyteria.quran.view.fragment.SearchFragment
import textutil.TextNormalizer

class SearchResultsTask(
    private val fragment: SearchFragment,
    private val query: String,
    private val groupedResults: MutableList<List<Ayah2>>,
    private val verses: Ref.ObjectRef<List<Ayah>>,
    private val matchCounter: Ref.IntRef,
    private val normalizedQuery: String,
    private val translator: Translation
) : () -> Unit {

    override fun invoke() {
        val translationMode = SearchFragment.SearchMode.Translation
        val quranMode = SearchFragment.SearchMode.Quran
        var results: List<Ayah> = emptyList()

        val mode = fragment.mode
        if (mode == quranMode || mode == translationMode) {
            // Collect surahs whose names match the query
            val queryLetters = TextNormalizer.normalizeName(query)
            // Each query form is normalized the same way as the surah field it is compared with:
            // name, nameAR, nameFA and nameEN in turn.
            val queryLetters2 = TextNormalizer.normalizeSearchText1(query)
            val queryLetters3 = TextNormalizer.normalizeSearchText2(query)
            val queryLetters4 = TextNormalizer.normalizeSearchText3(query)
            val queryNoSpaces = TextNormalizer.normalizeSearchText2(TextNormalizer.normalizeText(query))

            val matchedSurahs = ArrayList<Surah>()
            // SurahLoader.surahs must already be loaded; a null list throws here.
            for (surah in SurahLoader.surahs!!) {
                val chapterLetters = TextNormalizer.normalizeName(surah.name)
                // Keywords are tried only when the space-free normalized query is longer than two
                // characters, so a query such as "ab" can match on names alone.
                val matches = chapterLetters.contains(queryLetters)
                        || TextNormalizer.normalizeSearchText1(surah.nameAR).contains(queryLetters2)
                        || TextNormalizer.normalizeSearchText2(surah.nameFA).contains(queryLetters3)
                        || TextNormalizer.normalizeSearchText3(surah.nameEN).contains(queryLetters4)
                        || (queryNoSpaces.length > 2 && surah.keywords.any { it.contains(queryNoSpaces) })
                if (matches) {
                    matchedSurahs.add(surah)
                }
            }

            // An empty surah group is never added, so groupedResults only gains non-empty groups.
            if (matchedSurahs.isNotEmpty()) {
                groupedResults.add(matchedSurahs)
            }
        }

        if (mode == quranMode) {
            // An ayah matches when any of its search texts contains the raw query, or when its
            // original text contains the pre-normalized query.
            val quranMatches = verses.element.filter { ayah ->
                ayah.searchText1.contains(query)
                        || ayah.searchText2.contains(query)
                        || ayah.searchText3.contains(query)
                        || ayah.originalText.contains(normalizedQuery)
            }

            var matchCount = 0
            // Only the first search text with a nonzero count contributes. For example, 0 in
            // searchText1 and 2 in searchText2 adds 2, and searchText3 is not counted. Matches
            // found only in originalText add nothing here.
            for (ayah in quranMatches.iterator()) {
                val matches1 = AudioTypeUtils.countOccurrences(ayah.searchText1, query)
                var matches2 = matches1
                if (matches1 == 0) {
                    matches2 = AudioTypeUtils.countOccurrences(ayah.searchText2, query)
                }
                if (matches2 == 0) {
                    matches2 = AudioTypeUtils.countOccurrences(ayah.searchText3, query)
                }

                matchCount += matches2
            }

            matchCounter.element = matchCount
            results = quranMatches
        } else if (mode == translationMode) {
            val normalizedVerseText = when (CalendarMode.current.ordinal) {
                1 -> TextNormalizer.normalizeSearchText2(query.replace("\u200c", " "))
                else -> TextNormalizer.normalizeText(query)
            }

            val verseSearchTexts = ArrayList<String>()
            val translationMatches = ArrayList<Ayah>()
            for (ayah in verses.element.iterator()) {
                val translationText = ayah.getFormattedTranslation(this.translator)
                val searchText = when (CalendarMode.current.ordinal) {
                    1 -> TextNormalizer.normalizeSearchText2(translationText.replace("\u0651", "").replace("\u200c", " "))
                    else -> TextNormalizer.normalizeText(translationText)
                }

                // Case is ignored. Each match's search text is kept in step with the ayah, so
                // counting reuses it instead of formatting the translation again.
                if (searchText.contains(normalizedVerseText, ignoreCase = true)) {
                    verseSearchTexts.add(searchText)
                    translationMatches.add(ayah)
                }
            }

            var matchCount = 0
            for ((index, ayah2) in translationMatches.withIndex()) {
                // verseSearchTexts holds the search text of each match, in the same order. An
                // index outside the list counts as an empty string, giving 0.
                val searchText = verseSearchTexts.getOrNull(index) ?: ""
                val matches3 = AudioTypeUtils.countOccurrences(searchText, normalizedVerseText)
                matchCount += matches3
            }

            matchCounter.element = matchCount
            results = translationMatches
        }

        // When no ayah matched, ayahResults keeps its previous value rather than being cleared.
        if (results.isNotEmpty()) {
            groupedResults.add(results)
            fragment.ayahResults = results.toMutableList()
        }

        fragment.resultGroups = groupedResults
        fragment.resultCount = matchCounter.element
    }
}
