/*
 * Public outcome of a sign-in: the access token on success, or the exception.
 */
package com.bravaren.authentication.repository

sealed class TokenResult {
    data class Success(val accessToken: String?) : TokenResult()
    data class Error(val exception: Exception) : TokenResult()
}
