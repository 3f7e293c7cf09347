package app.auth

import G0.C_2
import android.content.Context
import android.os.Bundle
import config.ApiConfig
import java.io.IOException

private suspend fun LoginViewModel.googleSignInJob(context: Context, viewModel: LoginViewModel) {
    try {
        val credentialOptions = ArrayList<w1.a_2>()
        val googleServerId = ApiConfig.googleServerClientId
        if ("YOUR_SERVER_CLIENT_ID".length <= 0) {
            throw IllegalArgumentException("serverClientId should not be empty")
        }
        credentialOptions.add(w1.a_2())
        val buildExecute = U.u_2(credentialOptions.toList())
        val execute = Y0.g_2.c(context, buildExecute)
        val credential = execute.a
        val abstractGoogleIdResponse: w1.b_2
        if (credential is w1.b_2) {
            abstractGoogleIdResponse = credential
        } else {
            // Only a custom credential of the Google ID token type can be converted
            if (credential !is U.t_2 ||
                credential.a != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
            ) {
                viewModel._state.c(ErrorResource(2131689595))
                return
            }
            // The custom credential's data bundle is converted into the Google ID token form.
            abstractGoogleIdResponse = C_2.q(credential.b as Bundle)
        }
        val idToken = abstractGoogleIdResponse.c
        // A null or blank token gets the same error as an unsupported credential type.
        if (idToken != null && !idToken.isBlank()) {
            // Returning here skips the error emitted below.
            viewModel.signInWithGoogleToken(idToken)
            return
        }
        viewModel._state.c(ErrorResource(2131689595))
    } catch (ee: V.j) {
        viewModel._state.c(ErrorResource(2131689596))
    } catch (ee: V.g_2) {
        viewModel._state.c(ErrorResource(2131689597))
    } catch (ee: V.d_2) {
        viewModel._state.c(ErrorResource(2131689587))
    } catch (ae: V.f_2) {
        // This case is reported rather than shown as an error state.
        viewModel.reportError("google-credential", ae)
    } catch (ie: w1.c_2) {
        viewModel._state.c(ErrorResource(2131689591))
    } catch (he: u3.p_2) {
        viewModel._state.c(ErrorText(viewModel.extractErrorMessage(he, 2131689599)))
    } catch (ie: IOException) {
        viewModel._state.c(ErrorResource(2131689594))
    } catch (ue: Exception) {
        viewModel.reportError("google", ue)
    }
}
