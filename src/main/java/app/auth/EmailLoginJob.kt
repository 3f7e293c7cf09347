package app.auth

import ir.galsalix.app.data.model.EmailLoginRequest
import java.io.IOException

private suspend fun LoginViewModel.emailLoginJob(email: String, password: String) {
    try {
        val authRepository = container.api
        // Only the email is trimmed; the password is sent exactly as typed.
        val requestBody = EmailLoginRequest(email.trim(), password)
        val tokenResponse = authRepository.emailLogin(requestBody)
        saveTokens(tokenResponse)
        _state.c(LoginSuccess)
    } catch (e: u3.p_2) {
        _state.c(ErrorText(extractErrorMessage(e, 2131689591)))
    } catch (e: IOException) {
        _state.c(ErrorResource(2131689594))
    } catch (e: Exception) {
        // No state is emitted here, so the screen keeps its previous state.
        reportError("email-login", e)
    }
}
