package app.sync

import kotlinx.coroutines.sync.Mutex

/**
 * A coroutine lock: acquire() suspends until the lock is free.
 */
class SuspendLock {
    private val mutex = Mutex()

    suspend fun acquire() {
        mutex.lock()
    }

    fun release(owner: Any?) {
        mutex.unlock(owner)
    }
}
