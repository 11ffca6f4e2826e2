/*
 * The example's part of a host app (and of the browser or WebView under Robolectric); the tests share it.
 */
package com.bravaren.authentication

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.bravaren.authentication.config.ConfigBuilder
import com.bravaren.authentication.config.LoginType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.robolectric.Shadows.shadowOf
import stubs.SignInServer

const val USERNAME = "alice"
const val PASSWORD = "wonderland"
const val REDIRECT_URL = "com.bravaren.authentication://signed-in"

/**
 * Starts the sign-in stand-in and builds the library's config on it, as a host app does once.
 */
fun startServerAndConfigure(loginType: LoginType, accessTokenLifetimeSeconds: Long = 60): SignInServer {
    val server = SignInServer(mapOf(USERNAME to PASSWORD), "app", "app-secret", accessTokenLifetimeSeconds).start()
    ConfigBuilder()
        .clientId("app")
        .clientSecret("app-secret")
        .loginType(loginType)
        .baseServerUrl(server.url)
        .authorizationPath("auth")
        .accessTokenPath("token")
        .logoutPath("logout")
        .redirectUrl(REDIRECT_URL)
        .scope("openid")
        .responseType("code")
        .build()
    return server
}

/**
 * What a browser or WebView does with the authorization URL: asks for it and gets the redirect.
 */
fun redirectFrom(authorizationUrl: String): String =
    OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url(authorizationUrl).build())
        .execute().use { it.header("Location")!! }

fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = true
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Runs the main looper, where LiveData delivers, until the condition holds or ten seconds pass.
 */
fun waitUntil(condition: () -> Boolean): Boolean {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

/**
 * Plays the WebView's part: the page it loaded redirects, and its WebViewClient is offered the
 * redirect URL. Returns whether the client took it.
 */
fun followRedirectInWebView(webView: WebView): Boolean {
    val redirect = redirectFrom(shadowOf(webView).lastLoadedUrl)
    return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(redirect))
}

/**
 * Plays the browser's part: follows the ACTION_VIEW intent to the redirect URL, which it hands back
 * to Android as a VIEW intent.
 */
fun followRedirectInBrowser(browserIntent: Intent): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(redirectFrom(browserIntent.dataString!!)))
        .addCategory(Intent.CATEGORY_BROWSABLE)

fun userInfo(server: SignInServer, client: OkHttpClient): Response =
    client.newCall(Request.Builder().url(server.url + "userinfo").build()).execute()
