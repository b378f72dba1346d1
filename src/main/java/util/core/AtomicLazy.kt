/*
 * Lazily computes a value where several threads may run the initializer at once but only the first
 * stored result is kept, the behavior lazyWithMode picks for PUBLICATION. The value lives in
 * volatile o, starting at the UninitializedValue sentinel, and VALUE_UPDATER installs it with
 * compare-and-set.
 */
package util.core

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicLazy<T>(@Volatile private var initializer: (() -> T)?) : Lazy<T>, Serializable
{

    // Looked up by name through VALUE_UPDATER.
    @Volatile
    private var o: Any? = UninitializedValue

    override val value: T
        get()
        {
            val currentValue = o
            if (currentValue !== UninitializedValue)
            {
                return currentValue as T
            }
            // Reading into a local guards against another thread nulling initializer between the
            // check and the call.
            val localInit = initializer
            if (localInit != null)
            {
                val newValue = localInit()
                // Only the thread whose swap moves o off the sentinel clears initializer; other
                // threads drop their own result.
                if (VALUE_UPDATER.compareAndSet(this, UninitializedValue, newValue))
                {
                    initializer = null
                    return newValue
                }
            }
            // Reached after a lost swap or a null initializer; initializer is nulled only after o
            // is set, so o then holds the winning value.
            return o as T
        }

    override fun isInitialized(): Boolean = o !== UninitializedValue

    override fun toString(): String
    {
        return if (o !== UninitializedValue) value.toString() else "Lazy value not initialized yet."
    }

    companion object
    {
        // The name "o" must match the declared field or newUpdater fails when the class
        // initializes.
        private val VALUE_UPDATER: AtomicReferenceFieldUpdater<AtomicLazy<*>, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(
                AtomicLazy::class.java,
                Any::class.java,
                "o"
            )
    }
}
