package app.auth

/** What the login screen shows; ErrorText (a literal message) is declared in its own file. */
sealed class LoginUiState {
    object LoggedIn : LoginUiState()

    object LoggedOut : LoginUiState()

    data class ErrorResource(val resId: Int) : LoginUiState()
}
