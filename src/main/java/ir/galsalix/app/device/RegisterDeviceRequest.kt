/*
 * Data sent to register a device; platform defaults to "android" when the caller leaves it out.
 */
package ir.galsalix.app.device

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterDeviceRequest(
    @Json(name = "device_name") val deviceName: String,
    @Json(name = "public_key_pem") val publicKeyPem: String,
    @Json(name = "platform") val platform: String = "android",
    @Json(name = "app_version") val appVersion: String,
)
