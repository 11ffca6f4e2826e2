/*
 * Shows the authorization page in a WebView and closes once a token arrives. onCreate builds the
 * view model, binds the layout, registers the token observer and sets up the WebView, which loads
 * the URL passed in the AUTHORIZATION_URL extra. When the WebView is about to follow a URL whose
 * state passes config's current-state check, its code query parameter goes to the view model's
 * login. The navigation LiveData then turning non-null finishes the activity.
 */
package com.bravaren.authentication.ui

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.bravaren.authentication.R
import com.bravaren.authentication.authservice.AUTHORIZATION_URL
import com.bravaren.authentication.config.config
import com.bravaren.authentication.databinding.ActivityLoginWebViewBinding
import com.bravaren.authentication.repository.IAuthRepository

private const val QUERY_PARAM_CODE = "code"
private const val QUERY_PARAM_STATE = "state"

class LoginWebViewActivity : AppCompatActivity() {

    private lateinit var viewModel: AuthViewModel
    private lateinit var binding: ActivityLoginWebViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs first because initObservers and initWebView read the lateinit viewModel, which
        // throws if it is not yet set.
        initViewModel()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login_web_view)
        binding.lifecycleOwner = this

        initObservers()
        initWebView(binding.webView)
    }

    private fun initViewModel() {
        val viewModelFactory = AuthViewModelFactory(IAuthRepository.getInstance(applicationContext))
        viewModel = ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }

    private fun initObservers() {
        // Null means no token yet; any non-null value ends the login screen.
        viewModel.getNavigationData().observe(this) { token ->
            if (token != null) {
                finish()
            }
        }
    }

    private fun initWebView(view: WebView) {
        view.webViewClient = object : WebViewClient() {
            // Intercepts the redirect carrying the authorization code and the state sent with
            // the last authorization URL, and logs in with it
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request, a state that fails isCurrentState or a URL without a code each
                // give null.
                val code = request?.url
                    ?.takeIf { config.isCurrentState(it.getQueryParameter(QUERY_PARAM_STATE)) }
                    ?.getQueryParameter(QUERY_PARAM_CODE)
                // Returning true stops the WebView from loading the redirect; false lets every
                // other URL load as usual.
                return if (code != null) {
                    viewModel.login(code)
                    true
                } else {
                    false
                }
            }
        }
        view.settings.javaScriptEnabled = viewModel.isJavaScriptEnabled()
        val loginUrl = intent.getStringExtra(AUTHORIZATION_URL)
        // With no URL there is nothing to show, so the activity closes at once.
        if (loginUrl == null) {
            finish()
            return
        }
        view.loadUrl(loginUrl)
    }
}
