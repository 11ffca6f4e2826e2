/*
 * Lazily builds one shared value from a factory that takes no arguments and caches it, so later
 * reads return the same object.
 */
package com.bravaren.authentication.util

class NoArgSingletonHolder<T>(private val creator: () -> T) {
    @Volatile
    private var cachedInstance: T? = null

    // Lazily creates the instance once, using double-checked locking.
    val instance: T
        get() {
            val existing = cachedInstance

            return if (existing != null) {
                existing
            } else {
                synchronized(this) {
                    // Re-read under the lock because another thread may have stored an instance
                    // after the first check.
                    val existingLocked = cachedInstance

                    if (existingLocked != null) {
                        existingLocked
                    } else {
                        // If creator throws, nothing is cached and the next read tries again.
                        val created = creator()
                        cachedInstance = created

                        created
                    }
                }
            }
        }
}
