package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

/**
 * A bank account of the shop with its SMS and notification sources; sources may be absent.
 */
@JsonClass(generateAdapter = true)
data class BankAccount(
    val id: String,
    val shop_id: String,
    val bank_name: String,
    val label: String?,
    val card_last4: String?,
    val is_active: Boolean,
    val sms_monitoring_enabled: Boolean,
    val notification_monitoring_enabled: Boolean,
    val sources: List<BankSource> = emptyList()
)
