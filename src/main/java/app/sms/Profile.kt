/*
 * Per-bank matching settings: sender numbers, word lists, and regexes for pulling out amounts and
 * references.
 */
package app.sms

data class Profile(
    val bankName: String,
    val senders: List<String>,
    val keywords: List<String>,
    val depositWords: List<String>,
    val negativeWords: List<String>,
    val amountPatterns: List<Regex>,
    val refPatterns: List<Regex>,
)
