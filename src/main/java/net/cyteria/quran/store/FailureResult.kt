package net.cyteria.quran.store

/**
 * Failure case of Outcome, carrying a reason, with Nothing as its success type.
 */
data class FailureResult<out Failure>(val reason: Failure) : Outcome<Nothing, Failure>() {
  override fun toString(): String = "Failure(reason=$reason)"
}
