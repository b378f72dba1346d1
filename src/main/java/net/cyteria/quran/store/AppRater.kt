/*
 * Asks the user to rate the app, either by opening a store listing through an intent or by running
 * the Play in-app review flow. launchReview takes one path, and both end in saveRatingDate, which
 * writes the date to SettingsManager.General both as a Date and as a formatted string.
 */
package net.cyteria.quran.store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.review.ReviewManagerFactory
import net.cyteria.quran.App
import net.cyteria.quran.other.StoreVendor
import java.util.Date

object AppRater  {
    fun launchReview(activity: Activity) {
        if (listOf(StoreVendor.Cafebazaar,
                StoreVendor.Myket).contains(StoreVendor.GooglePlay)
        ) {
            val uri = Uri.parse("market://details?id=com.example.quran")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // No-history keeps the store screen off the back stack, and the new-document and
            // multiple-task flags open it in a task of its own.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                activity.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + App.instance.packageName)))
            }

            saveRatingDate(Date())

            return
        }

        ReviewManagerFactory.create(activity).also { manager ->
            val request = manager.requestReviewFlow()

            with(request) {
                addOnCompleteListener {
                    // The request completes asynchronously, so the flow is launched only from this
                    // listener, and only when the request task succeeded.
                    if (it.isSuccessful) manager.launchReviewFlow(activity, it.result).addOnCompleteListener {
                        // This is empty intentionally since we don't need to do anything
                    }
                }
            }
        }

        // This runs as soon as the request is queued, so the date is saved whether or not the
        // review flow ever appears.
        saveRatingDate(Date())
    }

    const val requestCode = 7

    fun saveRatingDate(t: Date) {
        val old = SettingsManager.General.lastReviewRequestDate

        // Both settings are written only when the stored date is missing or differs, and they are
        // kept in step.
        if (old == null || old != t) {
            SettingsManager.General.lastReviewRequestDate = t
            SettingsManager.General.lastReviewRequestDatePref = SettingsManager.SettingDateFormatter.format(t)
        }
    }
}
