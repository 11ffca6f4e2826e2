package com.bravaren.authentication.config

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
     * Rebuilt on each read; baseServerUrl and authorizationPath are joined directly, so the
     * separator must come from one of them.
     */
    val authorizationUrl: String
        get() =
            "$baseServerUrl$authorizationPath?" +
                    "client_id=$clientId&" +
                    "redirect_uri=$redirectUrl&" +
                    "scope=$scope&" +
                    "response_type=$responseType"


}
