/*
 * Lazily builds one shared value from a factory that takes an argument and caches it for every
 * later call.
 */
package com.bravaren.authentication.util

open class SingletonHolder<out R, in A>(private val creator: (A) -> R) {
    @Volatile
    private var cachedInstance: R? = null

    // Lazily creates the instance once from the first argument, using double-checked locking.
    fun getInstance(arg: A): R {
        // A local copy lets the fast path read the volatile field only once.
        val existing = cachedInstance

        return if (existing != null) {
            existing
        } else {
            synchronized(this) {
                val existingLocked = cachedInstance

                if (existingLocked != null) {
                    existingLocked
                } else {
                    // Only the argument from the first successful call is used; arguments passed
                    // to later calls are ignored.
                    val created = creator(arg)
                    cachedInstance = created

                    created
                }
            }
        }
    }
}
