package ir.galsalix.app.device

import preferences.PreferenceStore
import api.AuthApi
import api.CoroutineRunner
import retrofit2.HttpException
import config.ApiConfig
import kotlinx.coroutines.CancellationException
import ir.galsalix.app.data.model.ApiError

/**
 * Two-step registration ceremony:
 *
 *   1. ensureKeyPair → register → returns challenge. **Token is NEVER touched here.**
 *   2. confirm(device_id, challenge, signature(challenge)).
 *
 * On confirm success: persist device_id and, when present, the signing secret.
 *
 * On an HTTP error after register succeeded, the device_id is kept if none is stored yet;
 * the caller may invoke [register] again.
 *
 * The `detail` of an HTTP error body is returned when it can be parsed; otherwise a generic
 * Persian fallback message is returned.
 */
class DeviceRegistrar(
    private val api: AuthApi,
    private val tokenStore: PreferenceStore,
    private val keyManager: DeviceKeyManager,
) {
    sealed class Result {
        object Success : Result()
        data class Failure(val persianMessage: String) : Result()
    }

    /**
     * Register the device with the given user-facing name. Sequence:
     *   - Generate or load the key pair.
     *   - Send the register request.
     *   - Sign the challenge with the private key.
     *   - Send the confirm request with the signature.
     *   - On success: persist device_id and signing secret; return Success.
     *   - On an HTTP error: parse the `detail` for the caller, return Failure.
     */
    suspend fun register(deviceName: String): Result {
        // Declared outside the try so the catch block can tell whether registerDevice succeeded
        // before the failure.
        var challenge: DeviceChallenge? = null
        return try {
            val reg = api.registerDevice(
                RegisterDeviceRequest(
                    deviceName = deviceName,
                    publicKeyPem = keyManager.ensureKeyPair(),
                    appVersion = ApiConfig.APP_VERSION,
                )
            )
            // Set only after registerDevice returns, so if that call throws, this stays null and
            // no device_id is written.
            challenge = reg
            val sig = keyManager.signChallenge(reg.challenge)
            val confirmed = api.confirmDevice(
                ConfirmDeviceRequest(
                    deviceId = reg.deviceId,
                    challenge = reg.challenge,
                    signedChallenge = sig,
                    supportsSigning = true,
                )
            )
            // Reached only after confirmDevice returns, so a confirm failure skips this write and
            // goes to the catch block.
            tokenStore.prefs.edit()
                .putString(tokenStore.deviceIdKey, reg.deviceId)
                .apply()
            // Persist the per-device signing secret; skip it when missing or blank.
            val secretToStore = confirmed.signingSecret
            if (!secretToStore.isNullOrBlank()) {
                tokenStore.prefs.edit()
                    .putString(tokenStore.signingSecretKey, secretToStore)
                    .apply()
            }
            Result.Success
        } catch (e: HttpException) {
            // Keep the device_id from the register step if none is stored yet.
            if (challenge != null) {
                // An already stored device_id is never overwritten on failure. Only an empty slot
                // is filled.
                if (tokenStore.prefs.getString(tokenStore.deviceIdKey, null) == null) {
                    tokenStore.prefs.edit()
                        .putString(tokenStore.deviceIdKey, challenge!!.deviceId)
                        .apply()
                }
            }
            // A null from parseError (no body, unparsable JSON or a null detail) falls back to
            // FALLBACK_ERROR.
            Result.Failure(parseError(e) ?: FALLBACK_ERROR)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including key generation or signing, gets only the generic
            // message.
            Result.Failure(FALLBACK_ERROR)
        }
    }

    /**
     * Parse failures become null so that building the error message never throws out of the catch
     * block.
     */
    private suspend fun parseError(e: HttpException): String? = try {
        val body = e.response()?.errorBody()?.string()
        body?.let { CoroutineRunner.moshi!!.adapter(ApiError::class.java).fromJson(it)?.detail }
    } catch (ignored: Exception) {
        null
    }

    private companion object {
        const val FALLBACK_ERROR = "ثبت دستگاه ناموفق بود. دوباره تلاش کنید."
    }
}
