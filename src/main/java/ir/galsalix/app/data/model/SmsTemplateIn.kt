/*
 * Holds an SMS template's title, sender, sample text and amount, word and token lists, and enabled
 * flag, with defaults; Moshi generates its JSON adapter.
 */
package ir.galsalix.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SmsTemplateIn(
    val title: String,
    val sender_number: String? = null,
    val example_text: String,
    val example_amount: Double,
    val static_words: List<String> = emptyList(),
    val amount_tokens: List<Map<String, String>> = emptyList(),
    val is_enabled: Boolean = true
)
