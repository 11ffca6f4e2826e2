/*
 * Declares string storage by key, with a companion that builds a SharedPrefsService from a Context
 * through SingletonHolder.
 */
package com.bravaren.authentication.storage

import android.content.Context
import com.bravaren.authentication.util.SingletonHolder

interface ISharedPrefsService {

    fun storeString(key: String, value: String)

    /**
     * The implementation returns defaultValue, null unless given, when nothing is stored under the
     * key.
     */
    fun getString(key: String, defaultValue: String? = null): String?

    fun removeData(key: String)

    companion object : SingletonHolder<ISharedPrefsService, Context>({ appContext ->
        SharedPrefsService(appContext)
    })
}
