/*
 * Defines a closed set of analytics events, each holding the fields that describe one user action
 * or download outcome, and turns each into a label and a property map through Trackable. Both name
 * and properties switch exhaustively over the sealed subclasses, so adding a subclass forces a new
 * branch in each. Neither method reads its EventProvider argument. Properties always come back as
 * a new HashMap copied from whichever map the matching branch built.
 */
package app.model

import analytics.EventProvider
import analytics.Trackable
import app.recitation.Recitation

sealed class AnalyticsEvent : Trackable
{
    class InitialDownloadAsk(val selection: String) : AnalyticsEvent()
    class InitialDownloadAsk2(val selection: String, val recitation: Recitation?) : AnalyticsEvent()
    class ShowMoreApps() : AnalyticsEvent()
    class SelectRecitation(val recitation: Recitation) : AnalyticsEvent()
    class SelectAudioTranslation(val translation: Recitation) : AnalyticsEvent()
    class SelectAudioTafsir protected constructor() : AnalyticsEvent()
    class DownloadCompletion(val status: String, val host: String) : AnalyticsEvent()
    class DownloadFinished(val status : String) : AnalyticsEvent()
    class DownloadFailed(val host: String, val error: String) : AnalyticsEvent()
    class DownloadFailedAll(val host: String, val error: String, val timeZone: String) : AnalyticsEvent()
    class SelectIcon protected constructor() : AnalyticsEvent()
    class MainViewSelectButton protected constructor() : AnalyticsEvent()



    // Returns a fixed label per subclass; for example, any DownloadFailed yields "Download Failed"
    // whatever its host or error.
    override fun name(provider: EventProvider): String
    {
        val name = when (this)
        {
            is InitialDownloadAsk ->
            {
                "Initial Download Ask"
            }
            is InitialDownloadAsk2 ->
            {
                "Initial Download Ask 2"

            }
            is ShowMoreApps ->
            {
                "Show More Apps"

            }
            is SelectRecitation ->
            {
                "Select Recitation"

            }
            is SelectAudioTranslation ->
            {
                "Select Audio Translation"

            }
            is SelectAudioTafsir ->
            {
                "Select Audio Tafsir"

            }
            is DownloadCompletion ->
            {
                "Download Completion"

            }
            is DownloadFinished ->
            {
                "Download Finished"

            }
            is DownloadFailed ->
            {
                "Download Failed"

            }
            is DownloadFailedAll ->
            {
                "Download Failed All"

            }
            is SelectIcon ->
            {
                "Select Icon"

            }
            is MainViewSelectButton ->
            {
                "Main View Select Button"
            }
        }
        return name
    }

    // Key names differ between branches ("Select" and "Recitation" here, lowercase "recitation"
    // for selections), so consumers should not assume one shared key set.
    override fun properties(provider: EventProvider): HashMap<String, Any?>
    {
        val map = when (this)
        {
            is InitialDownloadAsk ->
            {
               mapOf(Pair("Select", this.selection))
            }
            is InitialDownloadAsk2 ->
            {
                // A mutable map lets the recitation key be added only when one is present; a null
                // recitation leaves just the "Select" entry.
                val properties = mutableMapOf<String, Any?>(Pair("Select", this.selection))
                if (this.recitation != null)
                {
                    properties["Recitation"] = this.recitation.key
                }
                properties
            }
            is ShowMoreApps ->
            {
                // ShowMoreApps carries no fields, so it reports an empty map.
                mapOf()
            }
            is SelectRecitation ->
            {
                mapOf(Pair("recitation", this.recitation.key))
            }
            is SelectAudioTranslation ->
            {
                mapOf(Pair("recitation", this.translation.key))
            }
            is SelectAudioTafsir ->
            {
                throw NullPointerException()
            }
            is DownloadCompletion ->
            {
                mapOf(Pair("status", this.status), Pair("host", this.host))
            }
            is DownloadFinished ->
            {
                mapOf(Pair("status", this.status))
            }
            is DownloadFailed ->
            {
               mapOf(Pair("host", this.host), Pair("error", this.error))
            }
            is DownloadFailedAll ->
            {
                mapOf(Pair("host", this.host), Pair("error", this.error), Pair("timeZone", this.timeZone))
            }
            is SelectIcon ->
            {
                // SelectIcon and MainViewSelectButton report a "name" key with a null value rather
                // than leaving it out, which is why values are typed Any?.
                mapOf(Pair("name", null))
            }
            is MainViewSelectButton ->
            {
                mapOf(Pair("name", null))
            }
        }

        // Copying gives callers a mutable map of the declared HashMap type, separate from the
        // read-only maps built by mapOf.
        return HashMap(map)
    }



}
