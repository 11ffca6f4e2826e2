package com.bravaren.authentication.config

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

data class Config(
    val clientId: String,
    val clientSecret: String,
    val loginType: LoginType,

    val baseServerUrl: String,
    val authorizationPath: String,
    val accessTokenPath: String,
    val logoutPath: String,

    val redirectUrl: String,
    val scope: String,
    private val responseType: String,
) {
    /**
     * The state and PKCE code verifier of the last authorizationUrl read: only its redirect is
     * taken, and its code is exchanged with this verifier.
     */
    var state: String? = null
        private set
    var codeVerifier: String? = null
        private set

    /**
     * Rebuilt on each read, with a new state and S256 code challenge; baseServerUrl and
     * authorizationPath are joined directly, so the separator must come from one of them.
     */
    val authorizationUrl: String
        get() {
            state = randomString()
            val verifier = randomString().also { codeVerifier = it }
            val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
            return "$baseServerUrl$authorizationPath?" +
                    "client_id=$clientId&" +
                    "redirect_uri=$redirectUrl&" +
                    "scope=$scope&" +
                    "response_type=$responseType&" +
                    "state=$state&" +
                    "code_challenge=${base64Url(challenge)}&" +
                    "code_challenge_method=S256"
        }

    /** Whether a redirect's state is the one that the last authorizationUrl sent. */
    fun isCurrentState(redirectState: String?) = redirectState != null && redirectState == state

    private fun randomString() = base64Url(ByteArray(32).also(SecureRandom()::nextBytes))

    private fun base64Url(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)


}
