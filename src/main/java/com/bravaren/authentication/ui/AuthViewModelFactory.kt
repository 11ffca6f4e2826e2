/*
 * Builds the requested ViewModel by reflection, calling its public constructor that takes a single
 * IAuthRepository.
 */
package com.bravaren.authentication.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bravaren.authentication.repository.IAuthRepository

class AuthViewModelFactory(private val repo: IAuthRepository) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class without such a constructor makes getConstructor throw NoSuchMethodException.
        return modelClass.getConstructor(IAuthRepository::class.java).newInstance(repo)
    }
}
