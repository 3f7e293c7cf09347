/*
 * Deposit pattern as the server returns it: an id and bank_name, plus optional sender, amount and
 * creation time.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DepositPattern(
    val id: String,
    val bank_name: String,
    val sender_number: String? = null,
    val amount: Double? = null,
    val is_enabled: Boolean = true,
    val created_at: String? = null,
)
