package app.ui.text

/**
 * Holds the text selection local.
 */
object SelectionLocals {
    @JvmField
    val local = Any()
}
