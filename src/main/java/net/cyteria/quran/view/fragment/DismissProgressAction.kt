/*
 * A callback on a PreferencesFragment that ignores its argument and only dismisses the progress
 * HUD it was built with.
 */
package net.cyteria.quran.view.fragment

import com.kaopiz.kprogresshud.KProgressHUD

class DismissProgressAction(private val hud: KProgressHUD) : (PreferencesFragment) -> Unit {
    override fun invoke(it: PreferencesFragment) {
        hud.dismiss()
    }
}
