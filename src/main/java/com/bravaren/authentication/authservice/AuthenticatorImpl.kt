package com.bravaren.authentication.authservice

import android.util.Log
import com.bravaren.authentication.repository.IAuthRepository
import com.bravaren.authentication.repository.InternalTokenResult
import com.bravaren.authentication.util.setAuthHeader
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class AuthenticatorImpl(
    private val authRepo: IAuthRepository
) : Authenticator {

    companion object {
        private val TAG = AuthenticatorImpl::class.simpleName
    }

    /**
     * OkHttp calls this synchronously, so the suspend refresh is blocked on. Returning null hands
     * the 401 response back to the caller, including when the refresh succeeds without an access
     * token. Synchronized, so 401s on several threads refresh one at a time, each with the refresh
     * token that the one before stored.
     */
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? = runBlocking {
        when (val result = authRepo.refreshToken()) {
            is InternalTokenResult.Success -> result.data.accessToken?.let { accessToken ->
                response.request.newBuilder().setAuthHeader(accessToken).build()
            }

            else -> {
                Log.d(
                    TAG,
                    "Can't refresh the access token, proceed with status code 401."
                )
                null
            }
        }
    }
}
