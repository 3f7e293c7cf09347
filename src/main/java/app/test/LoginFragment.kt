/*
 * Shows the email and password form and a Google button, and starts the matching sign-in job on
 * click. It shows the shared login state's error text. The view model is scoped to the activity,
 * so MainActivity observes the same state and swaps this screen out once login succeeds.
 */
package app.test

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.auth.ErrorText
import app.auth.LoginUiState
import app.auth.LoginViewModel
import app.auth.LoginViewModelFactory
import app.auth.emailLoginJob
import app.auth.googleSignInJob
import app.di.AppInstance
import ir.galsalix.app.R
import kotlinx.coroutines.launch

/** The login screen: email and password, or a Google account. */
class LoginFragment : Fragment(R.layout.fragment_login) {
    /**
     * `activityViewModels` gives the same instance MainActivity creates with `viewModels`, so both
     * see one state flow.
     */
    private val viewModel: LoginViewModel by activityViewModels { LoginViewModelFactory(AppInstance.container(requireContext())) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val email = ViewCompat.requireViewById<EditText>(view, R.id.emailInput)
        val password = ViewCompat.requireViewById<EditText>(view, R.id.passwordInput)
        val error = ViewCompat.requireViewById<TextView>(view, R.id.errorText)
        ViewCompat.requireViewById<Button>(view, R.id.signInButton).setOnClickListener {
            // Launched in the view's scope, so the job is cancelled if the view is destroyed
            // mid-login.
            viewLifecycleOwner.lifecycleScope.launch { viewModel.emailLoginJob(email.text.toString(), password.text.toString()) }
        }
        ViewCompat.requireViewById<Button>(view, R.id.googleButton).setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch { googleSignInJob(requireActivity(), viewModel) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and resumes on each return,
            // re-reading the latest state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // An error state shows either its text or its string resource; any other state
                // clears the message.
                viewModel.state.collect { state ->
                    error.text = when (state) {
                        is ErrorText -> state.message
                        is LoginUiState.ErrorResource -> getString(state.resId)
                        else -> ""
                    }
                }
            }
        }
    }
}
