/*
 * Keeps one process-wide set of configuration items that stays in insertion order and can be
 * changed in place.
 */
package app.config

/**
 * The app's configuration items.
 */
class ConfigHolder private constructor() {
    val items: MutableSet<Any?> = LinkedHashSet()

    companion object {
        private val instance = ConfigHolder()

        fun getInstance(): ConfigHolder = instance
    }
}
