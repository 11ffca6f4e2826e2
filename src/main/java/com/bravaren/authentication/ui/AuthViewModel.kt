/*
 * Links the login screens to the repository. It exposes the repository's access token LiveData for
 * navigation and runs login on the IO dispatcher inside viewModelScope, so the work is cancelled
 * when the ViewModel is cleared.
 */
package com.bravaren.authentication.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravaren.authentication.config.webViewConfig
import com.bravaren.authentication.repository.IAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepo: IAuthRepository
) : ViewModel() {

    fun isJavaScriptEnabled() = webViewConfig.javaScriptEnabled

    fun getNavigationData(): LiveData<String?> = authRepo.accessTokenData

    fun login(code: String) {
        // Nothing is returned here; screens learn the result by observing getNavigationData.
        viewModelScope.launch(Dispatchers.IO) { authRepo.login(code) }
    }
}
