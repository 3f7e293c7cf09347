/*
 * One capture entry: time in ms, source type, sender, whether it parsed, and detail.
 */
package app.sms

data class CaptureRecord(val atMs: Long, val sourceType: String, val sender: String, val parsed: Boolean, val detail: String)
