/*
 * Input body for a deposit pattern: bank_name is required, and it is enabled unless stated
 * otherwise.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DepositPatternIn(
    val bank_name: String,
    val sender_number: String? = null,
    val amount: Double? = null,
    val is_enabled: Boolean = true,
)
