/*
 * Sends a trimmed email and the password to the login endpoint, saves the returned tokens and
 * publishes LoggedIn. HTTP, network and other failures each become a different error state.
 */
package app.auth

import ir.galsalix.app.R
import ir.galsalix.app.data.model.EmailLoginRequest
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

internal suspend fun LoginViewModel.emailLoginJob(email: String, password: String) {
    try {
        val authRepository = container.apiService
        val requestBody = EmailLoginRequest(email.trim(), password)
        val tokenResponse = authRepository.emailLogin(requestBody)
        saveTokens(tokenResponse)
        _state.value = LoginUiState.LoggedIn
    } catch (e: HttpException) {
        _state.value = ErrorText(extractErrorMessage(e, R.string.error_login))
    } catch (e: IOException) {
        _state.value = LoginUiState.ErrorResource(R.string.error_network)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still stops the job instead of being swallowed
        // by the catch-all below.
        throw e
    } catch (e: Exception) {
        // reportError shows the exception's type and message as the error.
        reportError("email-login", e)
    }
}
