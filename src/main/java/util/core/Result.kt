/*
 * Wraps either a success value or a Failure holding a Throwable in one untyped field.
 * exceptionOrNull tells them apart by type: any value that is not a Failure counts as success and
 * yields null.
 */
package util.core

import java.io.Serializable

@JvmInline
value class Result<out T> @PublishedApi internal constructor(
    @PublishedApi
    internal val value: Any?
) : Serializable
{ class Failure(
    @JvmField
    val exception: Throwable
) : Serializable
    {
        // Two failures are equal when their exceptions are equal.
        override fun equals(other: Any?): Boolean =
            other is Failure && exception == other.exception

        override fun hashCode(): Int = exception.hashCode()

        override fun toString(): String = "Failure($exception)"
    }

    companion object {
        @PublishedApi
        internal fun exceptionOrNull(value: Any?): Throwable? =
            (value as? Failure)?.exception
    }
}
