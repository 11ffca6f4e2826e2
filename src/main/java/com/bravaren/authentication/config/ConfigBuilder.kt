/*
 * Collects settings through chained setters, each returning the builder itself, and in build turns
 * them into the single process-wide Config held in the top-level config property. Every lateinit
 * setting must be given before build, while clientSecret defaults to empty. The webViewConfig
 * setter is different: it writes the top-level webViewConfig at once, without waiting for build.
 */
package com.bravaren.authentication.config

class ConfigBuilder {
    private lateinit var clientId: String
    private var clientSecret = ""
    private lateinit var loginType: LoginType
    private lateinit var baseServerUrl: String
    private lateinit var authorizationPath: String
    private lateinit var accessTokenPath: String
    private lateinit var logoutPath: String
    private lateinit var redirectUrl: String
    private lateinit var scope: String
    private lateinit var responseType: String

    fun baseServerUrl(url: String) = apply {
        baseServerUrl = url
    }

    fun authorizationPath(path: String) = apply {
        authorizationPath = path
    }

    fun accessTokenPath(path: String) = apply {
        accessTokenPath = path
    }

    fun logoutPath(path: String) = apply {
        logoutPath = path
    }

    fun clientId(clientId: String) = apply {
        this.clientId = clientId
    }

    fun clientSecret(clientSecret: String) = apply {
        this.clientSecret = clientSecret
    }

    fun loginType(loginType: LoginType) = apply {
        this.loginType = loginType
    }

    fun redirectUrl(url: String) = apply {
        redirectUrl = url
    }

    fun scope(scope: String) = apply {
        this.scope = scope
    }

    fun responseType(responseType: String) = apply {
        this.responseType = responseType
    }

    fun webViewConfig(config: WebViewConfig) = apply {
        webViewConfig = config
    }

    /**
     * Build succeeds only once per process, because the check looks at the shared config whichever
     * builder set it. Any setting never given makes reading its lateinit field throw before Config
     * is created.
     */
    fun build() {
        if (::config.isInitialized) {
            throw IllegalStateException("config object is already initialized")
        }

        synchronized(this) {
            config = Config(
                clientId,
                clientSecret,
                loginType,
                baseServerUrl,
                authorizationPath,
                accessTokenPath,
                logoutPath,
                redirectUrl,
                scope,
                responseType,
            )
        }
    }
}

/**
 * Holds nothing until build has run, so reading it earlier throws
 * UninitializedPropertyAccessException.
 */
@Volatile
lateinit var config: Config

@Volatile
var webViewConfig: WebViewConfig = defaultWebViewConfig
    private set
