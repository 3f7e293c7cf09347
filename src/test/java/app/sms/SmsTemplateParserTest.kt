/*
 * Tests SmsTemplateParser, which reads amounts with learned templates supplied by a lambda, and
 * the SmsTextParser helpers for phone numbers and numbers in text. A template matches only when at
 * least two of its static words appear, the sender agrees after normalization and no status
 * keyword is present. The amount is then read between the amount token's before and after anchors,
 * after Persian digits are converted.
 */
package app.sms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SmsTemplateParserTest {
    /**
     * Only the first two static words occur in sms; "x" does not, so this template depends on the
     * rule that two words are enough.
     */
    private val template = TemplateRef(
        title = "ملت",
        senderNumber = "+989120001111",
        staticWords = listOf("واریز به حساب", "مبلغ", "x"),
        amountTokens = listOf(mapOf("before" to "مبلغ", "after" to "ریال")),
    )
    private val parser = SmsTemplateParser { listOf(template) }
    private val sms = "واریز به حساب شما مبلغ ۲,۳۰۰,۰۰۰ ریال\nمانده ۹,۰۰۰,۰۰۰ ریال"

    @Test
    fun learnedTemplateParsesDeposit() {
        // The sender, in Persian digits with a leading 0, still matches the template's +98 form
        // after normalization. The amount comes from between the anchors, so the balance on the
        // second line is ignored.
        val tx = parser.parse(sms, "۰۹۱۲۰۰۰۱۱۱۱", "2024-08-23T10:15:00Z", MessageSource.SMS)
        assertEquals(listOf(TransactionType.CREDIT, 2_300_000L, "sms_template", 90, "2024-08-23T10:15:00Z"),
            listOf(tx?.transactionType, tx?.amount, tx?.parserName, tx?.parserConfidence, tx?.transactionTimestampIso))
    }

    @Test
    fun templateNeedsTwoWordsSenderAndNoStatusKeyword() {
        // A sender other than the template's fails the match even though the body matches.
        assertFalse(parser.matches(sms, "09350000000"))
        assertFalse(parser.matches("$sms ناموفق", "09120001111"))
        assertFalse(parser.matches("مبلغ ۲,۳۰۰,۰۰۰ ریال", "09120001111"))
        // Only one of these static words occurs in sms, so the match fails.
        val oneWord = SmsTemplateParser { listOf(template.copy(staticWords = listOf("مبلغ", "x"))) }
        assertFalse(oneWord.matches(sms, "09120001111"))
        // A null sender number lets any sender match, including a non-numeric name arriving from a
        // notification.
        val anySender = SmsTemplateParser { listOf(template.copy(senderNumber = null)) }
        assertEquals(2_300_000L, anySender.parse(sms, "Bank.Mellat", "", MessageSource.NOTIFICATION)?.amount)
        // Toman anywhere in the body scales the amount found between the anchors.
        assertEquals(230_000L, SmsTemplateParser.extractAmount(template, "مبلغ 23,000 ریال معادل تومان"))
        // Nothing numeric lies between the before and after anchors, so no amount is returned.
        assertNull(SmsTemplateParser.extractAmount(template, "مبلغ ریال 5000"))
    }

    @Test
    fun persianDigitsInPhonesAndNumbers() {
        // After digit conversion, a leading 0, +98 or 0098 is removed from the number, and a blank
        // string gives null. "9850" is returned unchanged.
        assertEquals(listOf("9123456789", "9123456789", "9123", "9850", null),
            listOf("۰۹۱۲۳۴۵۶۷۸۹", "+۹۸ ۹۱۲ ۳۴۵ ۶۷۸۹", "00989123", "9850", " ").map { SmsTextParser.normalizePhone(it) })
        // The thousands separator is dropped, giving 12500, and the date's slashes are joined into
        // 14020510, while the Persian digits with a slash between them are read as 12.5. The lone
        // 0 produces no hit.
        val hits = SmsTextParser.findNumbers(SmsTextParser.normalizeText("مبلغ ۱۲٬۵۰۰ تاریخ ۱۴۰۲/۰۵/۱۰ نرخ ۱۲/۵ و ۰"))
        assertEquals(listOf("12500", "14020510", "12.5"), hits.map { it.value.toPlainString() })
        // The first hit spans offsets 5 to 11 of the normalized text, six characters, which means
        // the separator still counts toward its length.
        assertEquals(5 to 11, hits[0].start to hits[0].end)
    }
}
