/*
 * Declares the public authentication API: token access, login, refresh, logout, and the OkHttp
 * hooks. The companion gives SingletonHolder a factory that builds AuthServiceImpl from a Context
 * and the repository IAuthRepository.getInstance returns for it.
 */
package com.bravaren.authentication.authservice

import android.content.Context
import androidx.lifecycle.LiveData
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.repository.IAuthRepository
import com.bravaren.authentication.repository.TokenResult
import com.bravaren.authentication.util.SingletonHolder
import okhttp3.Authenticator
import okhttp3.Interceptor

interface IAuthService {
    val accessTokenData: LiveData<String?>
    val accessTokenStr: String?
    fun getLoginType(): LoginType
    val authenticator: Authenticator
    val tokenInterceptor: Interceptor
    suspend fun login(username: String, password: String): TokenResult
    suspend fun login()
    /**
     * Returns null when the refresh succeeds without an access token; refresh errors are thrown.
     */
    suspend fun refreshAccessToken(): String?
    suspend fun logout(): Boolean
    companion object : SingletonHolder<IAuthService, Context>({ app ->
        AuthServiceImpl(app, IAuthRepository.getInstance(app))
    })
}
