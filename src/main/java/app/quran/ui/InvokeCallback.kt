/*
 * Wraps a no-argument action so it can be passed around as a callback object.
 */
package app.quran.ui

class InvokeCallback(val action: () -> Unit) : () -> Unit {
	override fun invoke() {
		action()
	}
}
