/*
 * Login state that carries an error message as ready-to-show text.
 */
package app.auth

data class ErrorText(val message: String) : LoginUiState()
