package net.cyteria.quran.view.fragment

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Handler
import android.widget.ImageView

import com.kaopiz.kprogresshud.e_2

import net.cyteria.quran_persian.R

import app.ui.HudDismissTask

class ShowSuccessAnimationAction(private val fragment: PreferencesFragment) : (PreferencesFragment) -> Unit {
    /**
     * Must run on the UI thread: it builds views, and Handler() binds to the calling thread's
     * looper.
     */
    override fun invoke(it: PreferencesFragment) {
        // The check is set as the background, so it is cast to AnimatedVectorDrawable to start it.
        val imageView = ImageView(fragment.activity).apply {
            setBackgroundResource(R.drawable.animated_check)
        }

        (imageView.background as AnimatedVectorDrawable).start()

        val hud = e_2(fragment.activity)
        hud.a.a(imageView)
        hud.b(true)
        hud.h = true
        hud.d(0.5f)
        hud.h()
        // Dismiss the success indicator after two seconds
        Handler().postDelayed(HudDismissTask(hud, 1), 2000)
    }
}
