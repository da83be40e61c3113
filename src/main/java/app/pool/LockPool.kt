package app.pool

import app.cache.LockEntry
import java.util.ArrayDeque

/**
 * Spare lock entries, kept for reuse.
 */
class LockPool {
    @JvmField
    val queue = ArrayDeque<LockEntry>()
}
