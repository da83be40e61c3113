package app.lock

/**
 * Holds the Android context that platform detection reads.
 */
class ContextHolder(@JvmField val context: Any)
