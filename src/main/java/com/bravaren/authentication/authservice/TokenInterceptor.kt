/*
 * Adds the stored access token as the authorization header on each outgoing OkHttp request.
 */
package com.bravaren.authentication.authservice

import com.bravaren.authentication.repository.IAuthRepository
import com.bravaren.authentication.util.setAuthHeader
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor(private val authRepo: IAuthRepository) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder().apply {
            // With no stored token, the request is sent unchanged.
            authRepo.accessTokenStr?.let { setAuthHeader(it) }
        }
        return chain.proceed(requestBuilder.build())
    }
}
