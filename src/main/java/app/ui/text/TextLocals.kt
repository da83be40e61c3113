package app.ui.text

/**
 * Holds the text local.
 */
object TextLocals {
    @JvmField
    val local = Any()
}
