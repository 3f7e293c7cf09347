/*
 * The banks the parsers know, and the lookup of a bank from a sender or a message text.
 */
package app.sms

object BankRegistry {
    @JvmField
    val BANKS: List<BankEntry> = listOf(
        BankEntry("بانک ملت", "bank_mellat", emptyList(), listOf("ملت", "mellat")),
        BankEntry("بانک ملی", "bank_melli", emptyList(), listOf("بانک ملی", "melli")),
        BankEntry("بانک صادرات", "bank_saderat", emptyList(), listOf("صادرات", "saderat")),
        BankEntry("بانک تجارت", "bank_tejarat", emptyList(), listOf("تجارت", "tejarat")),
        BankEntry("بانک سامان", "bank_saman", emptyList(), listOf("سامان", "saman")),
        BankEntry("بلوبانک", "bank_blu", emptyList(), listOf("بلو", "blu")),
    )

    /**
     * A numeric sender is compared with each bank's senders after phone normalization (skipped
     * when alpha); then the first bank whose keyword occurs in the text, ignoring case, is taken.
     */
    fun findBank(text: String, alpha: Boolean): BankEntry? {
        if (!alpha) {
            val phone = SmsTextParser.normalizePhone(text)
            BANKS.firstOrNull { bank -> bank.senders.any { SmsTextParser.normalizePhone(it) == phone } }?.let { return it }
        }
        return BANKS.firstOrNull { bank -> bank.keywords.any { text.contains(it, ignoreCase = true) } }
    }
}
