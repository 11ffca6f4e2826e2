/*
 * Implements IAuthService on top of an IAuthRepository, which holds the token state and login
 * configuration that every member reads. Interactive login checks the configured login type and
 * opens the repository's authorization URL, either in an external browser or in
 * LoginWebViewActivity. Password login goes through the repository instead. Token refresh and
 * logout are passed straight to the repository. The OkHttp interceptor and authenticator are built
 * lazily on first access and share this service's repository.
 */
package com.bravaren.authentication.authservice

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.repository.IAuthRepository
import com.bravaren.authentication.repository.InternalTokenResult
import com.bravaren.authentication.repository.TokenResult
import com.bravaren.authentication.ui.LoginWebViewActivity
import okhttp3.Authenticator
import okhttp3.Interceptor

/**
 * Intent extra key under which startWebView hands the authorization URL to LoginWebViewActivity.
 */
const val AUTHORIZATION_URL = "authorization"

class AuthServiceImpl(
    private val appContext: Context,
    private val authRepo: IAuthRepository
) : IAuthService {
    override val tokenInterceptor: Interceptor by lazy { TokenInterceptor(authRepo) }

    override val authenticator: Authenticator by lazy { AuthenticatorImpl(authRepo) }

    override val accessTokenData: LiveData<String?>
        get() = authRepo.accessTokenData

    override val accessTokenStr: String?
        get() = authRepo.accessTokenStr

    override fun getLoginType(): LoginType {
        return authRepo.loginType
    }

    override suspend fun login() {
        // Types are matched by name, ignoring case; a type matching none of the three branches
        // returns without starting anything.
        if (LoginType.Browser.name.equals(authRepo.loginType.name, true)) {
            startBrowser()
        } else if (LoginType.WebView.name.equals(authRepo.loginType.name, true)) {
            startWebView()
        } else if (LoginType.Password.name.equals(authRepo.loginType.name, true)) {
            val errorMsg =
                "login type from config file can not be ${authRepo.loginType.name}"
            throw IllegalArgumentException(errorMsg)
        }
    }

    /**
     * Only the Password login type is accepted; Browser or WebView configurations throw
     * IllegalArgumentException.
     */
    override suspend fun login(username: String, password: String): TokenResult = when {
        LoginType.Password.name.equals(authRepo.loginType.name, true) -> {
            authRepo.login(username, password).map()
        }

        else -> {
            val errorMsg =
                "login type from config file can not be ${authRepo.loginType.name}"
            throw IllegalArgumentException(errorMsg)
        }
    }

    private fun startWebView() = Intent(appContext, LoginWebViewActivity::class.java).apply {
        // NEW_TASK is set because the activity is started from a Context that need not be an
        // Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra(AUTHORIZATION_URL, authRepo.authorizationUrl)
        appContext.startActivity(this)
    }

    private fun startBrowser() = Intent(Intent.ACTION_VIEW, Uri.parse(authRepo.authorizationUrl))
        .apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(this)
        }

    /**
     * On success this yields the refreshed access token, which may be null; on failure the
     * repository's stored exception is thrown to the caller.
     */
    override suspend fun refreshAccessToken() = when (val result = authRepo.refreshToken()) {
        is InternalTokenResult.Success -> result.data.accessToken
        is InternalTokenResult.Error -> throw result.exception
    }

    override suspend fun logout(): Boolean {
        return authRepo.logout()
    }
}
