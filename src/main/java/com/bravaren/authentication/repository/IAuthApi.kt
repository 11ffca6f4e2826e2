/*
 * Retrofit interface for the token server's form-encoded POST calls. Every method takes its path
 * as @Url, so the paths the config names are resolved against the Retrofit base URL, which is
 * config.baseServerUrl. Callers pass the client id and secret on each call, and the grant_type
 * defaults supply the grant each call needs. Because results come back as a Retrofit Response, an
 * HTTP error shows up as a status code to check, not as a thrown exception.
 */
package com.bravaren.authentication.repository

import com.bravaren.authentication.response.AccessTokenResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Each path is relative to config.baseServerUrl.
 */
internal interface IAuthApi {

    /**
     * SignInServer removes a refresh token once it is used, so each one works only once, and the
     * new one in the response must replace it.
     */
    @FormUrlEncoded
    @POST
    suspend fun refreshAccessToken(
        @Url path: String,
        @Field("refresh_token") refreshToken: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("grant_type") grantType: String = "refresh_token",
    ): Response<AccessTokenResponse>

    /**
     * A null codeVerifier leaves the field out of the form, and SignInServer then rejects the
     * code, because it always issues codes bound to an S256 challenge.
     */
    @FormUrlEncoded
    @POST
    suspend fun loginWithAuthorizationCode(
        @Url path: String,
        @Field("code") authorizationCode: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("redirect_uri") redirectUrl: String,
        @Field("code_verifier") codeVerifier: String?,
        @Field("grant_type") grantType: String = "authorization_code",
    ): Response<AccessTokenResponse>

    /**
     * Against SignInServer, a wrong username or password gets 401 invalid_grant.
     */
    @FormUrlEncoded
    @POST
    suspend fun loginWithPassword(
        @Url path: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String = "password",
    ): Response<AccessTokenResponse>

    /**
     * Only the status matters here: SignInServer answers 204 with no body and marks the session of
     * that refresh token revoked, which ends its access tokens too.
     */
    @FormUrlEncoded
    @POST
    suspend fun logout(
        @Url path: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("refresh_token") refreshToken: String,
    ): Response<Unit>
}
