package app.ui.core

/**
 * Holds the core local.
 */
object CoreLocals {
    @JvmField
    val local = Any()
}
