/*
 * Success case of Outcome that wraps a value. Equality and hash follow that value, and a null
 * value hashes to 0.
 */
package net.cyteria.quran.store

class SuccessResult<out Success>(
    val value: Success
) : Outcome<Success, Nothing>() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuccessResult<*>) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Success(value=$value)"
    }
}
