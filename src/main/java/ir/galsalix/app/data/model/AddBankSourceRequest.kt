package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

/**
 * A new source of a bank account: an SMS sender or a bank app's notification package.
 */
@JsonClass(generateAdapter = true)
data class AddBankSourceRequest(
    val source_type: String,
    val sender_number: String?,
    val package_name: String?
)
