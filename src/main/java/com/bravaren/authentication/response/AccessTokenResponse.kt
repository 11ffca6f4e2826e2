/*
 * Models the token response body; Gson maps each snake_case JSON key to a nullable field, so a key
 * absent from the JSON is left null.
 */
package com.bravaren.authentication.response

import com.google.gson.annotations.SerializedName

data class AccessTokenResponse(
    @SerializedName("access_token")
    val accessToken: String?,
    @SerializedName("expires_in")
    val expiresIn: Long?,
    @SerializedName("refresh_token")
    val refreshToken: String?,
    @SerializedName("refresh_expires_in")
    val refreshExpiresIn: Long?,
)
