/*
 * Tests the WebView flow against a SignInServer started once for the class. The first test expects
 * credentials to be refused in this mode and login() to start LoginWebViewActivity loading the
 * server's authorization URL with this sign-in's state. The activity's WebViewClient should
 * decline the authorization URL itself and a redirect whose state does not match. It should accept
 * the server's real redirect and then finish with a session. The second test builds the activity
 * directly to check how WebViewConfig sets JavaScript.
 */
package com.bravaren.authentication

import android.content.Intent
import android.webkit.WebView
import com.bravaren.authentication.authservice.AUTHORIZATION_URL
import com.bravaren.authentication.authservice.IAuthService
import com.bravaren.authentication.config.ConfigBuilder
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.config.WebViewConfig
import com.bravaren.authentication.config.config
import com.bravaren.authentication.ui.LoginWebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library keeps the first context it is given, as in one app process, while Robolectric gives
 * each test a new one: so only one test here goes through IAuthService.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewSignInTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun configure() {
            startServerAndConfigure(LoginType.WebView)
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity from the given intent and returns it together with the WebView from its
     * layout.
     */
    private fun webViewOf(intent: Intent): Pair<LoginWebViewActivity, WebView> {
        val activity = Robolectric.buildActivity(LoginWebViewActivity::class.java, intent).setup().get()
        return activity to activity.findViewById(R.id.webView)!!
    }

    @Test
    fun signsInThroughTheWebView() {
        val service = IAuthService.getInstance(app)
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { service.login(USERNAME, PASSWORD) }
        }
        runBlocking { service.login() }
        val (activity, webView) = webViewOf(shadowOf(app).nextStartedActivity)
        val url = shadowOf(webView).lastLoadedUrl
        // As in the Browser test, the trailing "&" makes sure the state value ends exactly there.
        assertTrue(url.startsWith(config.baseServerUrl) && url.contains("state=${config.state}&"))

        // The authorization URL is not the redirect, so the WebView is left to load it.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(url)))
        // A redirect that does not carry this sign-in's state, as one of an earlier sign-in, is not taken.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest("$REDIRECT_URL?code=x")))
        // The real redirect from the server carries a code and the matching state, so the client
        // takes it.
        assertTrue(followRedirectInWebView(webView))

        assertTrue(waitUntil { activity.isFinishing })
        assertNotNull(service.accessTokenStr)
        // Once the activity has finished, waitUntil has run the main looper, and the LiveData
        // holds the same token.
        assertEquals(service.accessTokenStr, service.accessTokenData.value)
    }

    @Test
    fun javaScriptFollowsWebViewConfig() {
        // The intent is built by hand with the AUTHORIZATION_URL extra, so login() is not
        // involved.
        val intent = Intent(app, LoginWebViewActivity::class.java)
            .putExtra(AUTHORIZATION_URL, config.authorizationUrl)
        // JavaScript is expected to be off when no WebViewConfig has been given.
        assertFalse(webViewOf(intent).second.settings.javaScriptEnabled)
        // The webViewConfig call alone, without build(), is expected to change what the next
        // activity applies; a second build() would throw, because the config was built in
        // configure().
        ConfigBuilder().webViewConfig(WebViewConfig(javaScriptEnabled = true))
        assertTrue(webViewOf(intent).second.settings.javaScriptEnabled)
    }
}
