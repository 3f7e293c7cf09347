/*
 * Holds a required id token plus an optional shop name and slug that default to null.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.Json

@com.squareup.moshi.JsonClass(generateAdapter = true)
data class GoogleAuthRequest(
    @Json(name = "id_token") val idToken: String,
    @Json(name = "shop_name") val shopName: String? = null,
    @Json(name = "shop_slug") val shopSlug: String? = null
)
