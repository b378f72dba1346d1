/*
 * Two-state outcome of an audio download. Success has a null error; Failure holds an Error and
 * exposes it through error.
 */
package net.cyteria.quran.store

sealed class Result {
    val error: Throwable?
        get() = when (this) {
            Success -> null
            is Failure -> v1
        }
    object Success : Result()

    /**
     * A Failure compares and hashes by its Error, so two Failures with equal errors are equal.
     */
    class Failure(val v1: Error) : Result() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Failure) return false
            if (v1 != other.v1) return false

            return true
        }

        override fun hashCode(): Int {
            return v1.hashCode()
        }

        override fun toString(): String {
            return "Failure(v1=${v1})"
        }
    }
}
