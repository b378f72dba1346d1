package net.cyteria.quran.store

data class FailureResult<Failure>(val reason: Failure) : Outcome() {
  /**
   * Prints as "Failure(reason=…)" rather than under the class name.
   */
  override fun toString(): String = "Failure(reason=$reason)"
}
