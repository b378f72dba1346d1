/*
 * Runs the wrapped callback unchanged, exactly as EnableCallbackWrapper does.
 */
package net.cyteria.quran.view.activity

class EnableCallbackWrapperTwo(private val callback: () -> Unit) : Function0<Unit> {

    override fun invoke() {
        callback()
    }
}
