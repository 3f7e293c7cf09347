/*
 * Holds a source identity, optional type, hit count, optional last-seen text and whitelisted flag,
 * named as their JSON keys.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WhitelistCandidate(
    val source_identity: String,
    val source_type: String?,
    val hits: Int,
    val last_seen: String?,
    val already_whitelisted: Boolean
)
