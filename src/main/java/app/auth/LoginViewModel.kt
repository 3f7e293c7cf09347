package app.auth

import android.util.Log
import androidx.lifecycle.ViewModel
import app.container.AppContainer
import ir.galsalix.app.R
import ir.galsalix.app.data.model.ApiError
import ir.galsalix.app.data.model.GoogleAuthRequest
import ir.galsalix.app.data.model.TokenResponse
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.HttpException

class LoginViewModel(val container: AppContainer) : ViewModel() {

    /**
     * The starting state comes from stored credentials, so a previously signed-in user opens
     * directly as LoggedIn.
     */
    internal val _state = MutableStateFlow<LoginUiState>(
        if (container.preferences.isLoggedIn()) LoginUiState.LoggedIn else LoginUiState.LoggedOut,
    )
    val state: StateFlow<LoginUiState> = _state

    /** Exchanges a Google id token for the app's own tokens and publishes the outcome to [state]. */
    suspend fun loginWithGoogle(idToken: String) {
        try {
            val response = container.apiService.exchange(
                GoogleAuthRequest(idToken),
            )
            // Tokens are stored before LoggedIn is published, so anything reacting to the state
            // change can already read them.
            saveTokens(response)
            _state.value = LoginUiState.LoggedIn
        } catch (e: HttpException) {
            // HttpException is caught ahead of IOException and Exception, so this branch is the one that
            // wins for that type.
            _state.value = ErrorText(extractErrorMessage(e, R.string.error_google))
        } catch (e: IOException) {
            _state.value = LoginUiState.ErrorResource(R.string.error_network)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Not a network/server-response problem: report it with its real type+message.
            reportError("google-exchange", e)
        }
    }

    /**
     * Logs the exception that actually occurred and shows its type and message
     * instead of the generic network message.
     */
    fun reportError(step: String, e: Exception) {
        Log.e("SampleAuth", "login failed at [$step]", e)
        val text = container.context.getString(
            R.string.error_debug_exception,
            step,
            e.javaClass.simpleName,
            e.message.orEmpty(),
        )
        _state.value = ErrorText(text)
    }

    fun saveTokens(response: TokenResponse) {
        val authPreferences = container.preferences
        authPreferences.prefs.edit().putString(authPreferences.keyAccessToken, response.accessToken).apply()
        authPreferences.prefs.edit().putString(authPreferences.keyShopId, response.shopId).apply()
        authPreferences.prefs.edit().putString(authPreferences.keyShopSlug, response.shopSlug).apply()
    }

    /**
     * Any failure while reading or parsing the body falls back to the plain resource text.
     */
    fun extractErrorMessage(e: HttpException, fallbackRes: Int): String {
        val ctx = container.context
        return try {
            val body = e.response()?.errorBody()?.string()
            val moshi = com.squareup.moshi.Moshi.Builder().build()
            val adapter = moshi.adapter(ApiError::class.java)
            val errorObj = body?.let { adapter.fromJson(it) }
            // A missing body, an unparseable body or a blank detail all use the fallback text,
            // still prefixed with the status code.
            val detail = errorObj?.detail?.takeIf { it.isNotBlank() } ?: ctx.getString(fallbackRes)
            "خطا ${e.code()}: $detail"
        } catch (_: Exception) {
            ctx.getString(fallbackRes)
        }
    }
}
