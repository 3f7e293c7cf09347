/*
 * Immutable record read by a generated Moshi adapter. Only signal_id, accepted and created_at are
 * non-null, and no parameter declares a default, so each must be supplied.
 */
package ir.galsalix.app.data.model

@com.squareup.moshi.JsonClass(generateAdapter = true)
data class MonitoringLogItem(val signal_id: String, val client_event_id: String?, val source_type: String?, val source_identity: String?, val transaction_type: String?, val amount: Double?, val currency: String?, val accepted: Boolean, val verdict: String?, val reason: String?, val order_number: String?, val created_at: String)
