/*
 * Holds the confirmation reply: a required status and an optional signing secret.
 */
package ir.galsalix.app.device

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceConfirmed(
    @Json(name = "status") val status: String,
    @Json(name = "signing_secret") val signingSecret: String? = null,
)
