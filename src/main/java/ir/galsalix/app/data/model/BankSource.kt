/*
 * Holds one bank source record as decoded from and encoded to JSON by BankSourceJsonAdapter, with
 * property names matching the JSON keys.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BankSource(
    val id: String,
    val merchant_bank_account_id: String,
    val source_type: String,
    val sender_number: String?,
    val sender_name: String?,
    val package_name: String?,
    val app_name: String?,
    val notification_channel: String?,
    val notification_title: String?,
    val is_enabled: Boolean
)
