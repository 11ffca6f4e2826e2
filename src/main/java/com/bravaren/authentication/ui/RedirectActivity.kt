package com.bravaren.authentication.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.bravaren.authentication.R
import com.bravaren.authentication.repository.IAuthRepository

private const val QUERY_PARAM_CODE = "code"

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
        val code = intent?.data?.getQueryParameter(QUERY_PARAM_CODE)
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
        viewModel.getNavigationData().observe(this) { token ->
            if (token != null) {
                finish()
            }
        }
    }
}
