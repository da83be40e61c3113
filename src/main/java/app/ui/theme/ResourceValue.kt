package app.ui.theme

/**
 * Holds the theme's resource value.
 */
object ResourceValue {
    @JvmField
    val value = Any()
}
