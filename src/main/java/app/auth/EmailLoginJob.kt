package app.auth

import ir.galsalix.app.data.model.EmailLoginRequest
import java.io.IOException
import retrofit2.HttpException

internal suspend fun LoginViewModel.emailLoginJob(email: String, password: String) {
    try {
        val authRepository = container.apiService
        // Only the email is trimmed; the password is sent exactly as typed.
        val requestBody = EmailLoginRequest(email.trim(), password)
        val tokenResponse = authRepository.emailLogin(requestBody)
        saveTokens(tokenResponse)
        _state.value = LoginUiState.LoggedIn
    } catch (e: HttpException) {
        _state.value = ErrorText(extractErrorMessage(e, 2131689591))
    } catch (e: IOException) {
        _state.value = LoginUiState.ErrorResource(2131689594)
    } catch (e: Exception) {
        // No state is emitted here, so the screen keeps its previous state.
        reportError("email-login", e)
    }
}
