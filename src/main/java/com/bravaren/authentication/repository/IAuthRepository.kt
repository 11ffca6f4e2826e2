/*
 * The repository that the sign-in service works through, held as one shared instance. The
 * companion builds it on first use: Retrofit with a Gson converter on config.baseServerUrl, then
 * AuthRepositoryImpl with shared-preferences storage, a Gson instance and the same config. The
 * config must therefore be built before the first getInstance call.
 */
package com.bravaren.authentication.repository

import android.content.Context
import androidx.lifecycle.LiveData
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.config.config
import com.bravaren.authentication.storage.ISharedPrefsService
import com.bravaren.authentication.util.SingletonHolder
import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

interface IAuthRepository {
    val authorizationUrl: String
    val loginType: LoginType
    /**
     * Null when no session is held.
     */
    val accessTokenStr: String?
    val accessTokenData: LiveData<String?>
    suspend fun refreshToken(): InternalTokenResult
    suspend fun login(authorizationCode: String): InternalTokenResult
    suspend fun login(username: String, password: String): InternalTokenResult
    suspend fun logout(): Boolean

    /**
     * Needs the built top-level config: its baseServerUrl is the base of every request path.
     */
    companion object : SingletonHolder<IAuthRepository, Context>({ appContext ->
        val api = Retrofit.Builder()
            .baseUrl(config.baseServerUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(IAuthApi::class.java)
        AuthRepositoryImpl(api, ISharedPrefsService.getInstance(appContext), Gson(), config)
    })
}
