package app.ui.input

/**
 * Holds the input local.
 */
object InputLocals {
    @JvmField
    val local = Any()
}
