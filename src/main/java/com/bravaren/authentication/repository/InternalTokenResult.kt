package com.bravaren.authentication.repository

import com.bravaren.authentication.keycloak.KeycloakToken

sealed class InternalTokenResult {
    class Success internal constructor(internal val data: KeycloakToken) : InternalTokenResult()
    class Error(val exception: Exception) : InternalTokenResult()

    /**
     * The public form, which carries the access token instead of the internal KeycloakToken.
     */
    fun map(): TokenResult = when (this) {
        is Success -> TokenResult.Success(data.accessToken)
        is Error -> TokenResult.Error(exception)
    }
}
