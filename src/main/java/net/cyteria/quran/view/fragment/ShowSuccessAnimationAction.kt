/*
 * Shows a success checkmark after a backup restore: an animated vector drawable hosted in a
 * KProgressHUD, with a HudDismissTask posted for later.
 */
package net.cyteria.quran.view.fragment

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Handler
import android.widget.ImageView

import com.kaopiz.kprogresshud.KProgressHUD

import net.cyteria.quran_persian.R

import app.ui.HudDismissTask

class ShowSuccessAnimationAction(private val fragment: PreferencesFragment) : (PreferencesFragment) -> Unit {
    override fun invoke(it: PreferencesFragment) {
        val imageView = ImageView(fragment.activity).apply {
            setBackgroundResource(R.drawable.animated_check)
        }

        (imageView.background as AnimatedVectorDrawable).start()

        val hud = KProgressHUD(fragment.activity)
        hud.setCustomView(imageView)
        // The user can cancel the success indicator before the delayed dismiss runs.
        hud.setCancellable(true)
        hud.setAutoDismiss(true)
        hud.setDimAmount(0.5f)
        hud.show()
        // Dismiss the success indicator after two seconds
        Handler().postDelayed(HudDismissTask(hud, 1), 2000)
    }
}
