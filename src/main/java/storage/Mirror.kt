package storage

/**
 * The extra download mirror ContentManager puts first when enabled; off unless turned on.
 */
object Mirror {
    class Flag(@Volatile var value: Boolean)

    val enabled = Flag(false)
}
