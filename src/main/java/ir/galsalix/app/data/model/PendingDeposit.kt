/*
 * Holds one pending deposit order: its ids, amounts, status, creation time and optional
 * reservation expiry.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PendingDeposit(
    val order_id: String,
    val order_number: String,
    val payable_amount: Double?,
    val total_amount: Double,
    val status: String,
    val customer_name: String?,
    val created_at: String,
    val reservation_expires_in_sec: Long?
)
