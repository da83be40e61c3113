/*
 * Joins strings, for example "[" + "::1" + "]" gives "[::1]".
 */
package app.util

/**
 * String helpers.
 */
object StringUtil {
    fun surround(prefix: String, value: String, suffix: String): String = prefix + value + suffix
}
