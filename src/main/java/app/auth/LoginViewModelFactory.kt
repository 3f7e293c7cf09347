/*
 * Builds a LoginViewModel over the container for any requested class, failing with a
 * NullPointerException when the container is null.
 */
package app.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.container.AppContainer

/** Makes the LoginViewModel over the app's container. */
class LoginViewModelFactory(private val container: AppContainer?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(container!!) as T
}
