/*
 * Tests the Browser flow against a SignInServer started once for the class. The first test expects
 * login() to start an ACTION_VIEW intent carrying this sign-in's state. It gets the server's
 * redirect and checks that the manifest routes it to RedirectActivity. It then waits for that
 * activity to exchange the code and finish. The second test feeds RedirectActivity a redirect that
 * has no code.
 */
package com.bravaren.authentication

import android.content.Intent
import android.net.Uri
import com.bravaren.authentication.authservice.IAuthService
import com.bravaren.authentication.config.LoginType
import com.bravaren.authentication.config.config
import com.bravaren.authentication.ui.RedirectActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class BrowserSignInTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun configure() {
            startServerAndConfigure(LoginType.Browser)
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signsInThroughTheBrowser() {
        val service = IAuthService.getInstance(app)
        runBlocking { service.login() }
        val browserIntent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browserIntent.action)
        // The trailing "&" requires the state value to end exactly there, so a longer state that
        // only starts with the same text does not pass.
        assertTrue(browserIntent.dataString!!.contains("state=${config.state}&"))

        val redirect = followRedirectInBrowser(browserIntent)
        val resolved = app.packageManager.resolveActivity(redirect, 0)
        // This fails if the manifest's intent filter for the redirect scheme does not point at
        // RedirectActivity.
        assertEquals(RedirectActivity::class.java.name, resolved?.activityInfo?.name)
        val activity = Robolectric.buildActivity(RedirectActivity::class.java, redirect).setup().get()

        // The code exchange reports back through the main looper, so the looper is run until the
        // activity finishes.
        assertTrue(waitUntil { activity.isFinishing })
        assertNotNull(service.accessTokenStr)
    }

    @Test
    fun redirectWithoutCodeFinishesAtOnce() {
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT_URL))
        val activity = Robolectric.buildActivity(RedirectActivity::class.java, redirect).setup().get()
        // No waiting is needed here: the activity is expected to have finished during setup(),
        // without calling the service.
        assertTrue(activity.isFinishing)
    }
}
