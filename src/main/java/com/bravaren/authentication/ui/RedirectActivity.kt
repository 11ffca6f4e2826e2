/*
 * Handles the authorization redirect that arrives as the intent's data URI and exchanges its code
 * through the view model. onCreate creates the view model, sets the layout and registers the token
 * observer, and only then calls login. The screen then stays open until the repository's token
 * LiveData holds a non-null value.
 */
package com.bravaren.authentication.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bravaren.authentication.R
import com.bravaren.authentication.config.config
import com.bravaren.authentication.repository.IAuthRepository

private const val QUERY_PARAM_CODE = "code"
private const val QUERY_PARAM_STATE = "state"

class RedirectActivity : AppCompatActivity() {

    private lateinit var viewModel: AuthViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initViewModel()
        setContentView(R.layout.activity_redirect)
        initObservers()
        login()
    }

    private fun login() {
        // Only the redirect of the last authorization URL, which carries its state, is taken.
        val code = intent?.data
            ?.takeIf { config.isCurrentState(it.getQueryParameter(QUERY_PARAM_STATE)) }
            ?.getQueryParameter(QUERY_PARAM_CODE)
        // A missing URI, a failed state check or a missing code closes the activity without
        // logging in.
        if (code == null) {
            finish()
            return
        }
        viewModel.login(code)
    }

    private fun initViewModel() {
        val viewModelFactory =
            AuthViewModelFactory(IAuthRepository.getInstance(applicationContext))
        viewModel =
            ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    private fun initObservers() {
        // Null means the login has not yet produced a token; the first non-null value closes the
        // screen.
        viewModel.getNavigationData().observe(this) { token ->
            if (token != null) {
                finish()
            }
        }
    }
}
