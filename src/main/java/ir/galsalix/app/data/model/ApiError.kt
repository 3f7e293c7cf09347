package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

/**
 * The server's error body; detail is the message for the user.
 */
@JsonClass(generateAdapter = true)
data class ApiError(val detail: String?)
