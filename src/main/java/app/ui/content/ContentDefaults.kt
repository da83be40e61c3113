package app.ui.content

/**
 * Holds the content's default value.
 */
object ContentDefaults {
    @JvmField
    val value = Any()
}
