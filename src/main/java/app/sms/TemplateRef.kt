/*
 * Template as used by the parser: an optional sender, static words and maps of amount markers.
 */
package app.sms

data class TemplateRef(
    val title: String,
    val senderNumber: String?,
    val staticWords: List<String>,
    val amountTokens: List<Map<String, String>>,
)
