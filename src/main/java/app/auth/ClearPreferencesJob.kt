package app.auth

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun LoginViewModel.clearPreferencesJob(context: Context) {
    // Preferences are cleared first, so the local session is gone even if credential clearing
    // fails.
    container.preferences.prefs.edit().clear().apply()
    // Failures while clearing the credential state are ignored
    runCatching {
        CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
    }
    _state.value = LoginUiState.LoggedOut
}

/** Signs out: clears the session and the credential state, then publishes LoggedOut. */
class ClearPreferencesJob(private val context: Context, private val viewModel: LoginViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.clearPreferencesJob(context)
}
