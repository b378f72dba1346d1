package util

/**
 * Local broadcasts from the reader to its pages: a translation forced on a page (extra
 * "forcedTranslationId") and the page style switch (extra "pageViewStyle", a ViewType value).
 */
object PageBroadcasts {
    const val translationForced = "net.cyteria.quran_persian.page.translationForced"
    const val pageViewStyleChanged = "net.cyteria.quran_persian.page.pageViewStyleChanged"
}
