/*
 * Carries the device-confirmation body: device id, the received challenge, its signature, and a
 * signing flag that defaults to true.
 */
package ir.galsalix.app.device

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ConfirmDeviceRequest(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "challenge") val challenge: String,
    @Json(name = "signed_challenge") val signedChallenge: String,
    @Json(name = "supports_signing") val supportsSigning: Boolean = true,
)
