/*
 * Robolectric tests for the information screens. They cover the credits and about pages loaded
 * into a web view from settings rows, What's New playing its sample clip from the local server,
 * the walkthrough, the first-start policy, and a review request from a push.
 * ShadowReviewManagerFactory swaps the factory's create for the review library's FakeReviewManager
 * and records that the flow was launched. pageFromSettingsRow follows a settings row through the
 * intent it starts into AppBarActivity and returns the HTML its web view received. SettingsManager
 * flags persist between tests, so each test sets the flags it depends on before starting the
 * reader.
 */
package net.cyteria.quran

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import app.ui.WhatsNewFragment
import com.google.android.exoplayer2.Player
import net.cyteria.quran.view.activity.SettingsActivity
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.onesignal.OneSignal
import net.cyteria.quran.store.SettingsManager
import net.cyteria.quran.view.activity.AppBarActivity
import net.cyteria.quran.view.activity.MainActivity
import net.cyteria.quran_persian.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The store's review manager under test: the review library's own fake, noting the flow's launch. */
@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        /**
         * Static and never cleared in this class; it stays true once a review flow has launched in
         * the process.
         */
        var launched = false

        /**
         * Robolectric routes the static create call here only in tests whose Config lists this
         * shadow and instruments the review package.
         */
        @JvmStatic @Implementation
        fun create(context: Context): ReviewManager = object : FakeReviewManager(context) {
            // The flag is set once the fake's launch call returns its task, marking that a launch
            // was asked for.
            override fun launchReviewFlow(activity: Activity, info: ReviewInfo) =
                super.launchReviewFlow(activity, info).also { launched = true }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class InfoTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Taps a settings row and opens the AppBarActivity it starts; returns the page its web view loads. */
    private fun pageFromSettingsRow(key: Int, viewType: AppBarActivity.ViewType): String {
        // The idle lets the settings fragment attach before its preferences are looked up.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }
        val prefs = settings.supportFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat
        // Preferences are found by the key string that the resource id resolves to; the click
        // starts the page's activity.
        prefs.findPreference<androidx.preference.Preference>(settings.getString(key))!!.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        // The page kind travels as a Parcelable extra named viewType.
        assertEquals(viewType, intent.getParcelableExtra<AppBarActivity.ViewType>("viewType"))
        val activity = Robolectric.buildActivity(AppBarActivity::class.java, intent).setup().get().also { idle() }
        // Reads the HTML passed to loadDataWithBaseURL. If the page was loaded another way, this
        // record is null and the call throws.
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data
    }

    @Test
    fun creditsAboutReadingAndAboutMushafShowTheirPagesFromTheSettingsRows() {
        val credits = pageFromSettingsRow(R.string.key_preference_credits, AppBarActivity.ViewType.Credits)
        val context = RuntimeEnvironment.getApplication()
        assertTrue(credits.contains(context.getString(R.string.Settings_Credits_Moshaf_Head)))
        assertTrue(credits.contains(context.getString(R.string.Settings_Credits_Developer_Head)))
        // None of these marker words may survive into the page text.
        assertFalse(credits.contains("MushafHead") || credits.contains("HEADCOLOR"))

        // The guide: its ayahs in three forms, the scripts written into the page.
        val reading = pageFromSettingsRow(R.string.key_preference_aboutReadingQuran, AppBarActivity.ViewType.AboutReadingQuran)
        assertTrue(reading.contains("<div class=\"arabicContainer\">") && reading.contains("function shareSection"))
        // jQuery must be present in the guide's page, and the HEADERCOLOR marker must be absent.
        assertTrue(reading.contains("jQuery") && !reading.contains("HEADERCOLOR"))

        val mushaf = pageFromSettingsRow(R.string.key_preference_aboutMushaf, AppBarActivity.ViewType.AboutMushaf)
        // The mushaf page must carry its Arabic class and this colour, with no section marker
        // left.
        assertTrue(mushaf.contains("class=\"arabic\"") && mushaf.contains("#467C24") && !mushaf.contains("SECTION1COLOR"))
    }

    @Test
    fun whatsNewOpensFromTheReaderAndPlaysTheSampleFromTheLocalServer() {
        val server = startLocalMirror()
        try {
            // Both flags are true, so the reader skips the tour and the policy and starts What's
            // New instead.
            SettingsManager.General.setWalkthroughShown(true)
            SettingsManager.General.setPolicyShown(true)
            val reader = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
            val intent = shadowOf(reader).nextStartedActivity
            assertEquals(AppBarActivity.ViewType.WhatsNew, intent.getParcelableExtra<AppBarActivity.ViewType>("viewType"))
            val activity = Robolectric.buildActivity(AppBarActivity::class.java, intent).setup().get().also { idle() }
            val fragment = activity.supportFragmentManager.fragments.first { it is WhatsNewFragment } as WhatsNewFragment
            activity.findViewById<View>(R.id.playProgressView).performClick()
            // A ten-second wall-clock deadline stops the loop if playback never reaches its end.
            val end = System.currentTimeMillis() + 10_000
            // The player's own clock moves only with the main looper's.
            while (fragment.player?.playbackState != Player.STATE_ENDED && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // The real sleep gives the player's own threads time to run between looper steps.
                Thread.sleep(10)
            }
            // distinct() tolerates repeated requests but allows only the one sample path.
            assertEquals(listOf("quranra/sample/000023.mp3"), server.requests.distinct())
            assertEquals(Player.STATE_ENDED, fragment.player!!.playbackState)
        } finally {
            stopLocalMirror(server)
        }
    }

    @Test
    fun walkthroughPagesAdvanceToTheLast() {
        // At the first start, Cancel on the initial download prompt opens the tour. (SettingsManager
        // caches its flags across this class's tests.)
        SettingsManager.General.setWalkthroughShown(false)
        // With the walkthrough flag false, the reader shows the initial download prompt.
        val reader = startReader()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(AppBarActivity.ViewType.Walkthrough, intent.getParcelableExtra<AppBarActivity.ViewType>("viewType"))
        val activity = Robolectric.buildActivity(AppBarActivity::class.java, intent).setup().get().also { idle() }
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        // The page count drives both the loop bound and the expected label.
        val count = pager.adapter!!.itemCount
        assertEquals(activity.getString(R.string.Walkthrough_Page1_Title),
            pager.findViewById<TextView>(R.id.titleTextView).text.toString())
        // The first page (Page1) shows no next button: a swipe moves on; then the button does.
        pager.setCurrentItem(1, false)
        idle()
        // Clicks next until the last position; each click must advance the pager, or the loop
        // would not end.
        while (pager.currentItem < count - 1) {
            activity.findViewById<View>(R.id.nextButton).performClick()
            idle()
        }
        // The label is formatted with the count twice, so with five pages it would read as page 5
        // of 5.
        assertEquals(activity.getString(R.string.Walkthrough_Label_CurrantPageOf, count, count),
            activity.findViewById<TextView>(R.id.textView).text.toString())
        // The next button is hidden on the last page.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nextButton).visibility)
    }

    @Test
    fun thePolicyOpensAtTheFirstStartOnlyAndItsButtonClosesIt() {
        SettingsManager.General.setPolicyShown(false)
        val intent = shadowOf(startReader()).nextStartedActivity
        assertEquals(AppBarActivity.ViewType.Policy, intent.getParcelableExtra<AppBarActivity.ViewType>("viewType"))
        // A second reader start opens nothing, because the first start has already marked the
        // policy shown.
        assertNull(shadowOf(startReader()).nextStartedActivity)
        val activity = Robolectric.buildActivity(AppBarActivity::class.java, intent).setup().get().also { idle() }
        val button = activity.findViewById<View>(R.id.button)
        assertNotNull(button)
        button.performClick()
        idle()
        // The policy button finishes its activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowReviewManagerFactory::class], instrumentedPackages = ["com.google.android.play.core.review"])
    fun aReviewPushOpensTheReaderWhichAsksForARating() {
        // A push payload with review set to 1 makes the notification handler start the reader from
        // the application context.
        OneSignal.openNotification(JSONObject().put("review", 1))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The push sets the reader's Review extra to 1.
        assertEquals(1, started.getIntExtra("Review", 0))
        Robolectric.buildActivity(MainActivity::class.java, started).setup()
        idle()
        assertTrue(ShadowReviewManagerFactory.launched)
        // Asking for a rating also stores the request date.
        assertNotNull(SettingsManager.General.lastReviewRequestDate)
    }
}
