/*
 * Immutable copy of the token state, with null and zero defaults, stored as JSON.
 */
package com.bravaren.authentication.keycloak

internal data class KeycloakInfo(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val isExpireInActive: Boolean = false,
    val accessTokenExpireInTimeStamp: Long = 0,
    val refreshTokenExpireInTimeStamp: Long = 0,
)
