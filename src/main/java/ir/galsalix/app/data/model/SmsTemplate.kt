/*
 * Describes one SMS template: sender, sample text and amount, static words and amount tokens, and
 * whether it is enabled.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

/**
 * Every property except id and title has a default, so Kotlin callers may leave the rest out.
 */
@JsonClass(generateAdapter = true)
data class SmsTemplate(
    val id: String,
    val title: String,
    val sender_number: String? = null,
    val example_text: String? = null,
    val example_amount: Double? = null,
    val static_words: List<String> = emptyList(),
    val amount_tokens: List<Map<String, String>> = emptyList(),
    val is_enabled: Boolean = true,
    val created_at: String? = null
)
