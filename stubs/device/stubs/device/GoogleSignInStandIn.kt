// Stand-in for Google's sign-in provider behind androidx.credentials' CredentialManager (what
// credentials-play-services-auth plugs in), used by tests and the host runner: it answers a
// GetGoogleIdOption with a Google ID token credential for one configured email. The id token has
// the shop server stand-in's format: base64url(header).base64url({"iss":"stub-google",...}).sig.
package stubs.device

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Robolectric's `credential` system service never answers, so [install] takes it away (as on a
 * device without one); CredentialManager then uses the provider that the app's manifest names (a
 * service's meta-data `androidx.credentials.CREDENTIAL_PROVIDER_KEY`, as the Play services plugin
 * declares it), and [install] adds this class as that entry to Robolectric's package manager.
 */
class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    companion object {
        @Volatile private var email: String? = null

        /** Makes CredentialManager answer Google sign-in with [accountEmail]'s id token. */
        @JvmStatic
        fun install(context: Context, accountEmail: String) {
            email = accountEmail
            removeFrameworkService()
            shadowOf(context.packageManager).addOrUpdateService(
                ServiceInfo().apply {
                    packageName = context.packageName
                    name = GoogleSignInStandIn::class.java.name
                    metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name) }
                },
            )
        }

        /** Without the system service and without [install], CredentialManager fails with its provider-configuration error. */
        @JvmStatic
        fun removeFrameworkService() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

        /** The id token the server stand-in accepts for [email]. */
        @JvmStatic
        fun idToken(email: String): String {
            fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val claims = JSONObject().put("iss", "stub-google").put("email", email).put("sub", "stub-" + email.hashCode().toUInt())
            return b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(claims.toString()) + "." + b64("stub-signature")
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: java.util.concurrent.Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val account = email
        val asked = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            if (account == null || !asked) {
                callback.onError(NoCredentialException())
            } else {
                // The data Bundle as GoogleIdTokenCredential.createFrom reads it, in a plain CustomCredential.
                val data = GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken(account)).build().data
                callback.onResult(GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: java.util.concurrent.Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialNoCreateOptionException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: java.util.concurrent.Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
