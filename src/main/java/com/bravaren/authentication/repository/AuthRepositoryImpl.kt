/*
 * Exchanges credentials with a token endpoint through the api and keeps the resulting tokens in
 * the shared KeycloakToken object. It also saves a JSON copy under one preferences key. Each
 * successful login or refresh goes through storeAuthInfo and then assigns the new access token, so
 * LiveData observers receive it. Logout clears memory, storage and the published value. On
 * construction a saved copy is loaded back into KeycloakToken, which refreshToken and logout read
 * for the refresh token.
 */
package com.bravaren.authentication.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bravaren.authentication.config.Config
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.keycloak.KeycloakInfo
import com.bravaren.authentication.keycloak.KeycloakToken
import com.bravaren.authentication.response.AccessTokenResponse
import com.bravaren.authentication.storage.ISharedPrefsService
import com.google.gson.Gson

internal class AuthRepositoryImpl(
    private val api: IAuthApi,
    private val prefsService: ISharedPrefsService,
    private val gson: Gson,
    private val config: Config,
) : IAuthRepository {

    override val authorizationUrl: String
        get() = config.authorizationUrl

    override val loginType: LoginType
        get() = LoginType.values().firstOrNull { it == config.loginType }
            ?: throw IllegalStateException("loginType can not be null")

    // Every assignment is also published to the LiveData observers.
    private var _accessTokenStr: String? = null
        set(value) {
            field = value
            // postValue hands the value to the main thread asynchronously, so assignments from
            // coroutine threads are allowed, but observers may see only the last of rapid
            // assignments.
            _accessTokenData.postValue(field)
        }
    override val accessTokenStr: String?
        get() = _accessTokenStr

    /**
     * This must be initialised before the init block runs, because the setter posts here when the
     * saved token is restored.
     */
    private val _accessTokenData = MutableLiveData(_accessTokenStr)
    override val accessTokenData: LiveData<String?>
        get() = _accessTokenData

    /**
     * A missing key leaves the token null and the LiveData at null.
     */
    init {
        // Restores the session that storeAuthInfo saved before the app was restarted.
        prefsService.getString("keycloak_info")?.let { json ->
            _accessTokenStr = KeycloakToken.map(gson.fromJson(json, KeycloakInfo::class.java)).accessToken
        }
    }

    override suspend fun refreshToken(): InternalTokenResult {
        // This is the in-memory refresh token, present only after a login, refresh or restored
        // session. Without it no request is sent.
        val refreshToken = KeycloakToken.refreshToken
            ?: return InternalTokenResult.Error(IllegalStateException("refresh token is null"))

        // Exceptions thrown by the api call are not caught here and reach the caller.
        val response = api.refreshAccessToken(
            path = config.accessTokenPath,
            refreshToken = refreshToken,
            clientId = config.clientId,
            clientSecret = config.clientSecret
        )
        // Only a missing body is treated as failure, and then neither KeycloakToken nor
        // preferences change.
        val body = response.body() ?: return InternalTokenResult.Error(
            IllegalStateException("refresh token is null")
        )

        // Memory and preferences are updated before the access token is published, so observers
        // that read KeycloakToken see the new state.
        val token = storeAuthInfo(body)
        Log.i(TAG, "access token refreshed successfully")
        _accessTokenStr = token.accessToken
        return InternalTokenResult.Success(token)
    }

    override suspend fun login(authorizationCode: String): InternalTokenResult {
        // The code verifier and redirect URL come from config and must match those used when the
        // authorization request was built.
        val response = api.loginWithAuthorizationCode(
            path = config.accessTokenPath,
            authorizationCode = authorizationCode,
            clientId = config.clientId,
            clientSecret = config.clientSecret,
            redirectUrl = config.redirectUrl,
            codeVerifier = config.codeVerifier
        )
        val body = response.body()
            ?: return InternalTokenResult.Error(IllegalStateException("something is wrong with response"))

        val token = storeAuthInfo(body)
        Log.i(TAG, "user is logged with authorization code")
        _accessTokenStr = token.accessToken
        return InternalTokenResult.Success(token)
    }

    override suspend fun login(
        username: String,
        password: String
    ): InternalTokenResult {
        // The user's credentials go straight to the token endpoint, and the result is stored and
        // published the same way as the other logins.
        val response = api.loginWithPassword(
            path = config.accessTokenPath,
            clientId = config.clientId,
            clientSecret = config.clientSecret,
            username = username,
            password = password
        )
        val body = response.body()
            ?: return InternalTokenResult.Error(IllegalStateException("something is wrong with response"))

        Log.i(TAG, "user is logged with password")
        return storeAuthInfo(body).let {
            _accessTokenStr = it.accessToken
            InternalTokenResult.Success(it)
        }
    }

    override suspend fun logout(): Boolean {
        // Returns false without a request when no refresh token is held. Otherwise local state is
        // cleared whatever the logout response says, but an exception from the call skips the
        // clearing.
        val refreshToken = KeycloakToken.refreshToken
            ?: return false

        api.logout(
            path = config.logoutPath,
            clientId = config.clientId,
            clientSecret = config.clientSecret,
            refreshToken = refreshToken
        )
        clearAuthInfo()
        Log.i(TAG, "user is logout")
        return true
    }

    /**
     * Copies the mapped fields into a KeycloakInfo, so the JSON written here is exactly what the
     * constructor reads back. It returns the shared KeycloakToken object, not a copy.
     */
    private fun storeAuthInfo(response: AccessTokenResponse): KeycloakToken {
        val token = KeycloakToken.map(response)
        val info = KeycloakInfo(
            token.accessToken,
            token.refreshToken,
            token.isExpireInActive,
            token.accessTokenExpireInTimeStamp,
            token.refreshTokenExpireInTimeStamp
        )
        val json = gson.toJson(info)
        prefsService.storeString("keycloak_info", json)
        return token
    }

    /**
     * Resets memory, then removes the stored copy, then publishes null so observers learn of the
     * logout.
     */
    private fun clearAuthInfo() {
        KeycloakToken.clear()
        prefsService.removeData("keycloak_info")
        _accessTokenStr = null
    }

    companion object {
        /**
         * The log tag is taken from the interface name, not this class.
         */
        private val TAG = IAuthRepository::class.java.simpleName
    }
}
