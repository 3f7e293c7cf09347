/*
 * Holds a template's title, optional sender, example text and amount, and word lists.
 */
package app.sms

data class ExtractedTemplate(
    val title: String,
    val senderNumber: String?,
    val exampleText: String,
    val exampleAmountRials: Long,
    val staticWords: List<String>,
    val amountTokens: List<Map<String, String>>
)
