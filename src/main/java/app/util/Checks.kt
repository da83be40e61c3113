/*
 * Checks an argument and throws NullPointerException with the caller's message when it is null.
 */
package app.util

/**
 * Argument checks.
 */
object Checks {
    fun checkNotNull(value: Any?, message: String) {
        if (value == null) {
            throw NullPointerException(message)
        }
    }
}
