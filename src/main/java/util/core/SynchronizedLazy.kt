/*
 * Computes a value once under a lock, using double-checked locking over a volatile field that
 * starts at the UninitializedValue sentinel; the lock is the given object, or this instance when
 * none is given.
 */
package util.core

import java.io.Serializable

class SynchronizedLazy<T>(
    private var initializer: (() -> T)?,
    private val lock: Any? = null
) : Lazy<T>, Serializable
{
    @Volatile
    private var valueField: Any? = UninitializedValue

    override val value: T
        get()
        {
            val currentValue = valueField
            // The unlocked fast path skips synchronization once the value is set, and volatile
            // makes it visible to other threads.
            if (currentValue !== UninitializedValue)
            {
                return currentValue as T
            }
            return synchronized(lock ?: this) {
                val lockedValue = valueField
                // Checked again inside the lock because another thread may have initialized while
                // this one waited.
                if (lockedValue !== UninitializedValue)
                {
                    lockedValue as T
                }
                else
                {
                    val typedValue = initializer!!()
                    valueField = typedValue
                    // Dropping the initializer frees what it captured; if it threw instead,
                    // valueField stays unset and a later read retries.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = valueField !== UninitializedValue

    override fun toString(): String
    {
        return if (valueField !== UninitializedValue) value.toString() else "Lazy value not initialized yet."
    }

}
