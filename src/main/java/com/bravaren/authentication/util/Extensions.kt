/*
 * Extends OkHttp's request builder to attach an access token as a bearer credential.
 */
package com.bravaren.authentication.util

import okhttp3.Request

private const val AUTHORIZATION_KEY = "Authorization"
private const val BEARER_KEY = "Bearer"

fun Request.Builder.setAuthHeader(accessToken: String): Request.Builder {
    // header() replaces any earlier Authorization value instead of adding a second one.
    return header(AUTHORIZATION_KEY, "$BEARER_KEY $accessToken")
}
