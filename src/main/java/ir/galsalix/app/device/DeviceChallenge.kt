/*
 * Holds a challenge string issued for the identified device.
 */
package ir.galsalix.app.device

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceChallenge(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "challenge") val challenge: String,
)
