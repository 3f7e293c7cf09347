package app.auth

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager

internal suspend fun LoginViewModel.clearPreferencesJob(viewModel: LoginViewModel, context: Context) {
    // Preferences are cleared first, so the local session is gone even if credential clearing
    // fails.
    viewModel.container.preferences.prefs.edit().clear().apply()
    // Failures while clearing the credential state are ignored
    runCatching {
        CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest())
    }
    viewModel._state.value = LoginUiState.LoggedOut
}
