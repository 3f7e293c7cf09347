/*
 * Runs Google sign-in through Credential Manager. It builds a request with one Google ID option,
 * gets a credential, turns it into a Google ID token credential and hands a non-blank ID token to
 * the view model's loginWithGoogle. An unsupported credential or a blank token publishes
 * error_google_unsupported and stops there. Each caught exception is either mapped to a matching
 * error state on the view model or passed to reportError. Only coroutine cancellation is rethrown.
 */
package app.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException
import app.auth.LoginUiState.ErrorResource
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import config.ApiConfig
import ir.galsalix.app.R
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

internal suspend fun googleSignInJob(context: Context, viewModel: LoginViewModel) {
    try {
        val credentialOptions = ArrayList<GetGoogleIdOption>()
        val googleServerId = ApiConfig.googleServerClientId
        // An empty server client id ends in the generic catch-all below, which passes it to
        // reportError.
        if (googleServerId.length <= 0) {
            throw IllegalArgumentException("serverClientId should not be empty")
        }
        // setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
        // accounts that have signed in to this app before.
        credentialOptions.add(GetGoogleIdOption.Builder().setServerClientId(googleServerId).setFilterByAuthorizedAccounts(false).build())
        val request = GetCredentialRequest(credentialOptions.toList())
        val response = CredentialManager.create(context).getCredential(context, request)
        val credential = response.credential
        val googleIdCredential: GoogleIdTokenCredential
        if (credential is GoogleIdTokenCredential) {
            googleIdCredential = credential
        } else {
            // Only a custom credential of the Google ID token type can be converted
            if (credential !is CustomCredential ||
                credential.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
            ) {
                viewModel._state.value = ErrorResource(R.string.error_google_unsupported)
                return
            }
            // createFrom parses the custom credential's data bundle. A malformed bundle throws
            // GoogleIdTokenParsingException, which is caught below as error_login.
            googleIdCredential = GoogleIdTokenCredential.createFrom(credential.data)
        }
        val idToken = googleIdCredential.idToken
        if (idToken != null && !idToken.isBlank()) {
            viewModel.loginWithGoogle(idToken)
            return
        }
        viewModel._state.value = ErrorResource(R.string.error_google_unsupported)
    } catch (ee: NoCredentialException) {
        viewModel._state.value = ErrorResource(R.string.error_google_no_account)
    } catch (ee: GetCredentialInterruptedException) {
        viewModel._state.value = ErrorResource(R.string.error_google_interrupted)
    } catch (ee: GetCredentialCancellationException) {
        viewModel._state.value = ErrorResource(R.string.error_google_cancelled)
    } catch (ae: GetCredentialException) {
        viewModel.reportError("google-credential", ae)
    } catch (ie: GoogleIdTokenParsingException) {
        viewModel._state.value = ErrorResource(R.string.error_login)
    } catch (he: HttpException) {
        viewModel._state.value = ErrorText(viewModel.extractErrorMessage(he, R.string.error_google))
    } catch (ie: IOException) {
        viewModel._state.value = ErrorResource(R.string.error_network)
    } catch (ce: CancellationException) {
        // Rethrown before the catch-all so that cancelling the coroutine is not reported as an
        // error.
        throw ce
    } catch (ue: Exception) {
        viewModel.reportError("google", ue)
    }
}
