/*
 * Request body for creating a bank account: only bank_name is required, and the defaults leave the
 * account active with both monitoring flags on.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateBankAccountRequest(
    val bank_name: String,
    val label: String? = null,
    val card_last4: String? = null,
    val is_active: Boolean = true,
    val sms_monitoring_enabled: Boolean = true,
    val notification_monitoring_enabled: Boolean = true,
)
