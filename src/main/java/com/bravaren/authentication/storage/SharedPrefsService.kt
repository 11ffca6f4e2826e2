/*
 * Implements the string store on one private SharedPreferences file named authPrefs. Writes and
 * removals go through an editor committed with apply, so they show in memory at once while the
 * disk write happens in the background.
 */
package com.bravaren.authentication.storage

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsService(appContext: Context) : ISharedPrefsService {

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("authPrefs", Context.MODE_PRIVATE)

    override fun storeString(key: String, value: String) =
        prefs.edit()
            .putString(key, value)
            .apply()

    /**
     * Gives back defaultValue when the key has no stored string.
     */
    override fun getString(key: String, defaultValue: String?): String? =
        prefs.getString(key, defaultValue)

    /**
     * Removing a key that is not stored leaves the file unchanged.
     */
    override fun removeData(key: String) {
        prefs.edit()
            .remove(key)
            .apply()
    }
}
