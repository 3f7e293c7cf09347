/*
 * Picks the screen from the login state. It collects that state while started and replaces the
 * fragment container with the login screen or the dashboard when the state changes.
 */
package ir.galsalix.app

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.account.AccountFragment
import app.auth.LoginUiState
import app.auth.LoginViewModel
import app.auth.LoginViewModelFactory
import app.di.AppInstance
import app.test.LoginFragment
import kotlinx.coroutines.launch

/** Hosts the screens: the login screen while signed out, the dashboard while signed in. */
class MainActivity : AppCompatActivity() {
    private val loginViewModel: LoginViewModel by viewModels { LoginViewModelFactory(AppInstance.container(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                loginViewModel.state.collect { state ->
                    val screen = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    // Comparing with the current screen avoids rebuilding it when the same state
                    // is re-emitted, for example after returning from the background. States other
                    // than LoggedOut and LoggedIn leave the screen as it is.
                    if (state == LoginUiState.LoggedOut && screen !is LoginFragment) show(LoginFragment())
                    if (state == LoginUiState.LoggedIn && screen !is AccountFragment) show(AccountFragment())
                }
            }
        }
    }

    private fun show(screen: Fragment) {
        // `commit` is asynchronous, so `findFragmentById` may still return the old screen until
        // the transaction runs.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, screen).commit()
    }
}
