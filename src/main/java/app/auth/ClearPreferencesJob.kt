package app.auth

import android.content.Context

private suspend fun LoginViewModel.clearPreferencesJob(viewModel: LoginViewModel, context: Context) {
    // Preferences are cleared first, so the local session is gone even if credential clearing
    // fails.
    viewModel.container.session.preferences.edit().clear().apply()
    // Failures while clearing the credential state are ignored
    runCatching {
        Y0.g_2(context, 0.toByte()).b(U.a_2())
    }
    viewModel._state.c(LoggedOut)
}
