/*
 * Computes its value on first read without synchronization, so concurrent first reads may each run
 * the initializer and overwrite the field.
 */
package util.core

import java.io.Serializable

class UnsafeLazy<T>(private var initializer: (() -> T)?) : Lazy<T>, Serializable
{
    private var valueField: Any? = UninitializedValue

    override val value: T
        get()
        {
            if (valueField === UninitializedValue)
            {
                // If initializer throws, valueField stays on the sentinel and initializer is kept,
                // so the next read tries again.
                valueField = initializer!!()
                initializer = null
            }
            @Suppress("UNCHECKED_CAST")
            return valueField as T
        }

    override fun isInitialized(): Boolean = valueField !== UninitializedValue

    override fun toString(): String
    {
        return if (valueField !== UninitializedValue) value.toString() else "Lazy value not initialized yet."
    }

}
