/*
 * Checks that a service created while shared preferences already hold a session picks that session
 * up. The test gets real tokens from SignInServer through a direct password grant. It stores them
 * as KeycloakInfo JSON under "keycloak_info" before asking for the service for the first time. It
 * then expects the token to appear in both accessTokenStr and accessTokenData. A refresh with the
 * restored refresh token must succeed.
 */
package com.bravaren.authentication

import com.bravaren.authentication.authservice.IAuthService
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.keycloak.KeycloakInfo
import com.bravaren.authentication.response.AccessTokenResponse
import com.bravaren.authentication.storage.ISharedPrefsService
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RestoreSessionTest {

    @Test
    fun restoresTheSavedSessionWhenCreated() {
        // The config is built inside the test, because this class has no @BeforeClass step.
        val server = startServerAndConfigure(LoginType.Password)
        // What an earlier run of the app left behind: a session signed in and saved.
        val form = FormBody.Builder()
            .add("grant_type", "password").add("client_id", "app").add("client_secret", "app-secret")
            .add("username", USERNAME).add("password", PASSWORD).build()
        // This posts the same form fields that IAuthApi.loginWithPassword sends.
        val saved = OkHttpClient().newCall(Request.Builder().url(server.url + "token").post(form).build())
            .execute().use { Gson().fromJson(it.body!!.string(), AccessTokenResponse::class.java) }
        val app = RuntimeEnvironment.getApplication()
        // The session has to be stored before the first IAuthService.getInstance call; otherwise
        // there would be nothing to restore.
        ISharedPrefsService.getInstance(app)
            .storeString("keycloak_info", Gson().toJson(KeycloakInfo(saved.accessToken, saved.refreshToken)))

        val service = IAuthService.getInstance(app)
        // The token is readable straight away, while the LiveData needs the main looper to run
        // before it delivers.
        assertEquals(saved.accessToken, service.accessTokenStr)
        assertTrue(waitUntil { service.accessTokenData.value == saved.accessToken })
        // The restored refresh token is the one the server gave.
        assertNotNull(runBlocking { service.refreshAccessToken() })
    }
}
