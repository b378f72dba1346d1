/*
 * A shared action that does nothing, for places that need a () -> Unit.
 */
package app.ui

object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
