package net.cyteria.quran.view.fragment

import com.kaopiz.kprogresshud.e_2

/**
 * Ignores the fragment argument and acts only on the hud it was given.
 */
class DismissProgressAction(private val hud: e_2) : (PreferencesFragment) -> Unit {
    override fun invoke(it: PreferencesFragment) {
        hud.a()
    }
}
