/*
 * Holds an access token response; each @Json maps a snake_case JSON key to a camelCase property,
 * and both shop fields may be absent.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenResponse(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "token_type") val tokenType: String,
    @Json(name = "user_id") val userId: String,
    @Json(name = "shop_id") val shopId: String? = null,
    @Json(name = "shop_slug") val shopSlug: String? = null
)
