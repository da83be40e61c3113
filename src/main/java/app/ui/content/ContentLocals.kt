package app.ui.content

/**
 * Holds the content's local.
 */
object ContentLocals {
    @JvmField
    val local = Any()
}
