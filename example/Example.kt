/*
 * Runs one sign-in flow, picked by the loginType system property, against a local SignInServer,
 * then uses the session the way a host app would. Password signs in directly. WebView and Browser
 * call login(), which starts an activity; the example then plays the WebView's or browser's part
 * with the SignInSupport helpers and drives LoginWebViewActivity or RedirectActivity until it
 * finishes. After that, an OkHttp client carrying the service's interceptor and authenticator
 * fetches userinfo, waits past the access token lifetime, fetches again, refreshes on demand and
 * logs out. The config is built before the service is asked for.
 */
package com.bravaren.authentication

import com.bravaren.authentication.authservice.IAuthService
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.repository.TokenResult
import com.bravaren.authentication.ui.LoginWebViewActivity
import com.bravaren.authentication.ui.RedirectActivity
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The server issues access tokens that live this long, so the wait below stays short: the sleep of
 * 2 * 1000 + 500 = 2500 ms leaves the first token half a second past expiry.
 */
private const val ACCESS_TOKEN_LIFETIME_SECONDS = 2L

/**
 * The host app's part, run under Robolectric: signs in to the sign-in stand-in and uses the
 * session. Not part of the plain test run; the README gives its command:
 *   mvn -B test -Dtest=Example -DloginType=Password -Dusername=alice -Dpassword=wonderland
 * With WebView or Browser, the example plays the WebView's or browser's part of the sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // A missing property falls back to Password, while an unknown name makes valueOf throw
        // IllegalArgumentException.
        val loginType = LoginType.valueOf(System.getProperty("loginType") ?: "Password")
        val server = startServerAndConfigure(loginType, ACCESS_TOKEN_LIFETIME_SECONDS)
        val app = RuntimeEnvironment.getApplication()
        val service = IAuthService.getInstance(app)

        when (loginType) {
            LoginType.Password -> {
                val result = runBlocking {
                    service.login(System.getProperty("username") ?: USERNAME, System.getProperty("password") ?: PASSWORD)
                }
                println("password sign-in: $result")
                // A failed password sign-in ends the run here, before the session part below,
                // which needs a token.
                if (result is TokenResult.Error) return
            }
            LoginType.WebView -> {
                runBlocking { service.login() }
                // Robolectric rebuilds, from the intent that login() recorded, the activity it
                // asked to start, and setup() carries it through create, start and resume.
                val activity = Robolectric.buildActivity(LoginWebViewActivity::class.java, shadowOf(app).nextStartedActivity)
                    .setup().get()
                // Fetches the WebView's last loaded URL without following redirects, then offers
                // the Location it gets to the activity's WebViewClient.
                followRedirectInWebView(activity.findViewById(R.id.webView)!!)
                // waitUntil gives up after ten seconds, so "false" here means the activity never
                // finished.
                println("LoginWebViewActivity finished: ${waitUntil { activity.isFinishing }}, token ${service.accessTokenStr}")
            }
            LoginType.Browser -> {
                runBlocking { service.login() }
                val redirect = followRedirectInBrowser(shadowOf(app).nextStartedActivity)
                // Shows which activity the manifest routes the redirect's VIEW intent to; this
                // prints null when nothing matches.
                println("the redirect resolves to ${app.packageManager.resolveActivity(redirect, 0)?.activityInfo?.name}")
                val activity = Robolectric.buildActivity(RedirectActivity::class.java, redirect).setup().get()
                println("RedirectActivity finished: ${waitUntil { activity.isFinishing }}, token ${service.accessTokenStr}")
            }
        }

        // The interceptor adds the bearer header, and OkHttp calls the authenticator on a 401
        // response so it can retry with a refreshed token.
        val client = OkHttpClient.Builder()
            .addInterceptor(service.tokenInterceptor)
            .authenticator(service.authenticator)
            .build()
        userInfo(server, client).use { println("protected resource: ${it.code} ${it.body?.string()}") }
        // 2 * 1000 + 500 = 2500 ms, which outlasts the 2-second access token.
        Thread.sleep(ACCESS_TOKEN_LIFETIME_SECONDS * 1000 + 500)
        val expired = service.accessTokenStr
        userInfo(server, client).use {
            // This call gets a 200 only if the authenticator refreshed the token, and "refreshed"
            // compares the token strings from before and after.
            println("after the access token expired: ${it.code} ${it.body?.string()}, refreshed: ${service.accessTokenStr != expired}")
        }
        println("refreshed on demand: ${runBlocking { service.refreshAccessToken() }}")
        // After logout, accessTokenStr is expected to print as null.
        println("logged out: ${runBlocking { service.logout() }}, token ${service.accessTokenStr}")
        server.stop()
    }
}
