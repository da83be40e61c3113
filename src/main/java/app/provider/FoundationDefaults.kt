package app.provider

/**
 * Holds the foundation's default value.
 */
object FoundationDefaults {
    @JvmField
    val value = Any()
}
