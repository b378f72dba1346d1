/*
 * Folds Arabic-script and English text into comparable forms: letter variants map to one base
 * letter per language, English drops case and apostrophe-like marks, and the fold is chosen by
 * current language or fixed script.
 */
package textutil

import android.util.Base64
import app.model.Language
import net.cyteria.quran.store.LanguageManager
import net.cyteria.quran_persian.R
import app.audio.getStringFormatted
import java.util.Locale

fun decodeBase64(src: String): String {
  return String(Base64.decode(src, Base64.DEFAULT))
}

object TextNormalizer {

// Inserts a tatweel (U+0640) before the heh in forms of the word Allah.
fun normalizeAllahLigatures(text: String): String {
  // Each replacement differs only by the tatweel, so output no longer matches any pattern and a
  // second call changes nothing; the patterns cover both orders of shadda and fatha.
  return text.replace(
    "\u0627\u0644\u0644\u0651\u064e\u0647\u0650",
    "\u0627\u0644\u0644\u0651\u064e\u0640\u0647\u0650"
  ).replace(
    "\u0627\u0644\u0644\u064e\u0651\u0647\u064e",
    "\u0627\u0644\u0644\u064e\u0651\u0640\u0647\u064e"
  ).replace(
    "\u0627\u0644\u0644\u064e\u0651\u0647\u064f",
    "\u0627\u0644\u0644\u064e\u0651\u0640\u0647\u064f"
  ).replace(
    "\u0644\u0650\u0644\u0651\u064e\u0647\u0650",
    "\u0644\u0650\u0644\u0651\u064e\u0640\u0647\u0650"
  ).replace(
    "\u0644\u0650\u0644\u0651\u064e\u0647\u064e",
    "\u0644\u0650\u0644\u0651\u064e\u0640\u0647\u064e"
  ).replace(
    "\u0644\u0650\u0644\u0651\u064e\u0647\u064f",
    "\u0644\u0650\u0644\u0651\u064e\u0640\u0647\u064f"
  )
}

fun normalizeArabic(text: String): String {
  // Alef variants become bare alef; alef maksura, yeh with hamza and Persian yeh become Arabic
  // yeh; Persian kaf becomes Arabic kaf; teh marbuta becomes heh; lowercasing affects only cased
  // letters.
  return text.replace("\u0622", "\u0627").replace("\u0623", "\u0627").replace("\u0625", "\u0627")
    .replace("\u0649", "\u064a").replace("\u0626", "\u064a")
    .replace("\u0624", "\u0648").replace("\u06cc", "\u064a").replace("\u06a9", "\u0643").replace("\u0629", "\u0647")
    .lowercase(Locale(Language.Arabic.languageTag))
}

fun normalizeEnglish(text: String): String {
  return removeApostrophes(text.lowercase(Locale(Language.English.languageTag)))
}

fun removeApostrophes(text: String): String {
  return text.replace("'", "").replace("-", "").replace("\u2011", "").replace("`", "").replace("\u2019", "")
}

/**
 * When adding a new normalization method, modify this method to
 * call the newly added extension method.
 */
fun normalizeForLanguage(text: String): String {
  // The !! throws when no current language is set; the when has no else, so adding a Language
  // value fails to compile until handled here.
  return when (LanguageManager.currentLanguage!!) {
    Language.Arabic -> normalizeArabic(text)
    Language.English -> normalizeEnglish(text)
    Language.Persian -> normalizePersian(text)
  }
}

fun normalizePersian(text: String): String {
  // Mirrors normalizeArabic but toward Persian forms: yeh variants map to Persian yeh U+06CC and
  // Arabic kaf to Persian kaf U+06A9.
  return text.replace("\u0622", "\u0627")
    .replace("\u0623", "\u0627")
    .replace("\u0625", "\u0627")
    .replace("\u0626", "\u06cc")
    .replace("\u0624", "\u0648")
    .replace("\u064a", "\u06cc")
    .replace("\u0649", "\u06cc")
    .replace("\u0643", "\u06a9")
    .replace("\u0629", "\u0647")
    .lowercase(Locale(Language.Persian.languageTag))
}

fun wrapWithQuotation(text: String?): String {
  // The left-to-right mark precedes the opening delimiter, giving the string a left-to-right first
  // strong character.
  val l2rRelationalMark = "\u200E"
  return "${l2rRelationalMark}${getStringFormatted(R.string.QuotationBeginDelimiter)}${text}${
    getStringFormatted(
      R.string.QuotationEndDelimiter
    )
  }"
}

// The search screen's names: a surah's names and the ayah search texts per script (1 Arabic,
// 2 Persian, 3 Latin), the localized name and a translation's text.
fun normalize(text: String) = normalizeForLanguage(text)
fun normalizeName(text: String) = normalizeForLanguage(text)
fun normalizeLatin(text: String) = normalizeEnglish(text)
fun normalizeTranslated(text: String) = normalizePersian(text)
fun normalizeText(text: String) = normalizeEnglish(text)
/**
 * These script-specific folds ignore the current language, so each search text is normalized the
 * same way whatever the interface language.
 */
fun normalizeSearchText1(text: String) = normalizeArabic(text)
fun normalizeSearchText2(text: String) = normalizePersian(text)
fun normalizeSearchText3(text: String) = normalizeEnglish(text)
fun removeVowels(text: String): String = app.arabic.ArabicText.stripDiacritics(text)
}
