/*
 * Email and password login payload whose Moshi adapter is generated from its annotations.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.Json

@com.squareup.moshi.JsonClass(generateAdapter = true)
data class EmailLoginRequest(
    @Json(name = "email") val email: String,
    @Json(name = "password") val password: String
)
