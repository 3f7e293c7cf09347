/*
 * Finds a transaction's reference number: the digits after a label such as "شماره پیگیری", read
 * with the reference patterns of the bank rules in SmsPatterns.
 */
package app.sms.text

import app.sms.SmsPatterns
import app.sms.SmsTextParser

object ReferenceFinder {
    fun find(text: String): String? {
        val normalized = SmsTextParser.normalizeText(text)
        return SmsPatterns.bankRules.asSequence()
            .flatMap { it.refPatterns }
            .firstNotNullOfOrNull { it.find(normalized)?.groupValues?.get(1) }
    }
}
