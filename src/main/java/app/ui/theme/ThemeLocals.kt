package app.ui.theme

/**
 * Holds the theme local.
 */
object ThemeLocals {
    @JvmField
    val local = Any()
}
