/*
 * Keeps one process-wide copy of the current tokens and their expiry times, which can be written
 * only through its map and clear methods. One map copies a saved snapshot back in. The other turns
 * a token response's relative lifetimes into absolute timestamps in seconds.
 */
package com.bravaren.authentication.keycloak

import com.bravaren.authentication.response.AccessTokenResponse

private const val MILLIS_TO_SECONDS = 1000

internal object KeycloakToken {

    var accessToken: String? = null
        private set
    var refreshToken: String? = null
        private set
    var isExpireInActive = false
        private set
    var accessTokenExpireInTimeStamp: Long = 0
        private set
    var refreshTokenExpireInTimeStamp: Long = 0
        private set

    fun map(info: KeycloakInfo) = apply {
        accessToken = info.accessToken
        refreshToken = info.refreshToken
        isExpireInActive = info.isExpireInActive
        accessTokenExpireInTimeStamp = info.accessTokenExpireInTimeStamp
        refreshTokenExpireInTimeStamp = info.refreshTokenExpireInTimeStamp
    }

    fun map(response: AccessTokenResponse) = apply {
        // Expiry fields are absolute seconds. With expiresIn 300 and nowSeconds 1000, the access
        // expiry becomes 1300; a missing lifetime gives nowSeconds itself.
        val nowSeconds = System.currentTimeMillis() / MILLIS_TO_SECONDS
        accessToken = response.accessToken
        refreshToken = response.refreshToken
        // A missing, zero or negative expiresIn marks expiry as inactive.
        isExpireInActive = (response.expiresIn ?: 0) > 0
        accessTokenExpireInTimeStamp = (response.expiresIn ?: 0) + nowSeconds
        refreshTokenExpireInTimeStamp = (response.refreshExpiresIn ?: 0) + nowSeconds
    }

    fun clear() {
        accessToken = null
        refreshToken = null
        isExpireInActive = false
        accessTokenExpireInTimeStamp = 0
        refreshTokenExpireInTimeStamp = 0
    }
}
