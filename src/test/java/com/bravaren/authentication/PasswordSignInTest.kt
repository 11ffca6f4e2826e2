/*
 * Tests the Password flow against one SignInServer per class, whose access tokens last two
 * seconds. Each test signs in for itself, so the tests do not depend on their run order. They
 * cover the config being built only once, the token and its LiveData, the interceptor's header,
 * the authenticator's refresh of an expired token, refresh on demand and logout. The @After step
 * drains the main looper so that LiveData posts from one test reach later ones.
 */
package com.bravaren.authentication

import android.os.Looper
import com.bravaren.authentication.authservice.IAuthService
import com.bravaren.authentication.config.ConfigBuilder
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.config.config
import com.bravaren.authentication.repository.TokenResult
import com.bravaren.authentication.storage.ISharedPrefsService
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SignInServer

private const val ACCESS_TOKEN_LIFETIME_SECONDS = 2L

@RunWith(RobolectricTestRunner::class)
class PasswordSignInTest {

    companion object {
        private lateinit var server: SignInServer

        @BeforeClass
        @JvmStatic
        fun configure() {
            server = startServerAndConfigure(LoginType.Password, ACCESS_TOKEN_LIFETIME_SECONDS)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val service = IAuthService.getInstance(app)

    // LiveData posts to the main looper, which Robolectric empties after each test: a post dropped
    // there would keep later posts from being delivered.
    @After
    fun deliverPosts() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * If the sign-in fails, the cast throws ClassCastException, which fails the test at that
     * point.
     */
    private fun signIn() = runBlocking { service.login(USERNAME, PASSWORD) } as TokenResult.Success

    private fun signOut() = runBlocking { service.logout() }

    @Test
    fun configIsPublishedOnce() {
        assertEquals(server.url, config.baseServerUrl)
        assertEquals(LoginType.Password, service.getLoginType())
        assertThrows(IllegalStateException::class.java) {
            // The config was already built in configure(), so a second build() throws, whatever
            // values it is given.
            ConfigBuilder().clientId("other").loginType(LoginType.WebView).build()
        }
    }

    @Test
    fun signsInWithPassword() {
        val result = signIn()
        assertNotNull(result.accessToken)
        assertEquals(result.accessToken, service.accessTokenStr)

        // The server answers a wrong password with 401 invalid_grant, which comes back as
        // TokenResult.Error, not as an exception.
        val wrong = runBlocking { service.login(USERNAME, "not-$PASSWORD") }
        assertTrue(wrong is TokenResult.Error)
        // In Password mode, login() without credentials is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { service.login() } }
    }

    @Test
    fun accessTokenDataFollowsTheSession() {
        val token = signIn().accessToken
        // accessTokenData is updated through the main looper, so the value is polled while the
        // looper runs, not read once.
        assertTrue(waitUntil { service.accessTokenData.value == token })
        val refreshed = runBlocking { service.refreshAccessToken() }
        assertTrue(waitUntil { service.accessTokenData.value == refreshed })
        signOut()
        assertTrue(waitUntil { service.accessTokenData.value == null })
    }

    @Test
    fun interceptorPutsTheTokenOnRequests() {
        val client = OkHttpClient.Builder().addInterceptor(service.tokenInterceptor).build()
        signIn()
        userInfo(server, client).use {
            assertEquals(200, it.code)
            // it.request is the request that was actually sent, so this checks the header the
            // interceptor added.
            assertEquals("Bearer ${service.accessTokenStr}", it.request.header("Authorization"))
        }
        signOut()
        userInfo(server, client).use {
            assertEquals(401, it.code)
            // After sign-out the interceptor adds no header, and the server answers 401.
            assertNull(it.request.header("Authorization"))
        }
    }

    @Test
    fun authenticatorRefreshesAnExpiredToken() {
        val client = OkHttpClient.Builder()
            .addInterceptor(service.tokenInterceptor)
            .authenticator(service.authenticator)
            .build()
        val expired = signIn().accessToken
        Thread.sleep(ACCESS_TOKEN_LIFETIME_SECONDS * 1000 + 500)
        userInfo(server, client).use {
            // The 200 comes from the retry after the authenticator refreshed the token, and
            // it.request is that retried request, carrying the new token.
            assertEquals(200, it.code)
            assertEquals("Bearer ${service.accessTokenStr}", it.request.header("Authorization"))
        }
        assertNotEquals(expired, service.accessTokenStr)

        // With nobody signed in the refresh fails, and the 401 comes back.
        signOut()
        userInfo(server, client).use { assertEquals(401, it.code) }
    }

    @Test
    fun refreshesOnDemand() {
        val old = signIn().accessToken
        val refreshed = runBlocking { service.refreshAccessToken() }
        // The server issues a fresh pair of tokens on every grant, so a refreshed token always
        // differs from the old one.
        assertNotEquals(old, refreshed)
        assertEquals(refreshed, service.accessTokenStr)

        signOut()
        // With no session left, there is no refresh token to use, and the call throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { service.refreshAccessToken() } }
    }

    @Test
    fun logsOut() {
        val token = signIn().accessToken
        assertTrue(signOut())
        assertNull(service.accessTokenStr)
        // Logout also clears the saved session from shared preferences.
        assertNull(ISharedPrefsService.getInstance(app).getString("keycloak_info"))
        // The server has ended the session: its access token no longer passes.
        val request = Request.Builder().url(server.url + "userinfo").header("Authorization", "Bearer $token")
        OkHttpClient().newCall(request.build()).execute().use { assertEquals(401, it.code) }

        // A second logout, with nothing left to revoke, returns false.
        assertFalse(signOut())
    }
}
