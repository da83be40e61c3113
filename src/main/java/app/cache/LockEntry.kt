package app.cache

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A keyed lock and how many threads want it.
 */
class LockEntry {
    val lock: Lock = ReentrantLock()
    var interestedThreads = 0
}
