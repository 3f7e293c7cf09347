package app.sms

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class TransactionSmsParserTest {
    private val rules = TransactionSmsParser("sms_fallback", 1)
    private val fallback = TransactionSmsParser("sms_fallback", 0)

    private fun parse(p: TransactionSmsParser, body: String, sender: String = "") =
        p.parse(body, sender, "2024-08-23T10:15:00Z", MessageSource.SMS)

    private fun assertTx(tx: ParsedTransaction?, type: TransactionType, amount: Long, ref: String?, parser: String, confidence: Int) {
        assertEquals(listOf(type, amount, ref, parser, confidence),
            listOf(tx?.transactionType, tx?.amount, tx?.referenceNumber, tx?.parserName, tx?.parserConfidence))
    }

    @Test
    fun mellatDepositByItsRule() {
        // The masked card after "واریز به حساب" comes before the real amount.
        val sms = "بانک ملت\nواریز به حساب 610433******5678\nمبلغ ۲,۵۰۰,۰۰۰ ریال\nمانده ۹,۱۲۰,۰۰۰ ریال\nشماره پیگیری ۷۷۱۲۰۴\n۱۴۰۳/۰۶/۰۲-۱۰:۱۵"
        val tx = parse(rules, sms, "Bank.Mellat")
        assertTx(tx, TransactionType.CREDIT, 2_500_000, "771204", "bank_mellat", 95)
        assertEquals("Bank.Mellat", tx?.sourceIdentity)
        assertEquals("2024-08-23T10:15:00Z", tx?.transactionTimestampIso)
    }

    @Test
    fun balanceAndTrackingNumberAreNeverTheAmount() {
        // The rule's "واریز" label reaches the balance, so the rule finds nothing and the fallback
        // must skip the balance and the tracking number run together with the amount.
        val sms = "بانک سامان\nواریز\nمانده: ۵,۰۰۰,۰۰۰ ریال\nشماره پیگیری ۱۲۳۴۵۶\n۷۵۰,۰۰۰ ریال"
        assertTx(parse(rules, sms, "+98 20 0000"), TransactionType.CREDIT, 750_000, "123456", "bank_saman", 95)
        assertTx(parse(fallback, "واریز\nشماره پیگیری ۱۲۳۴۵۶\n۷۵۰,۰۰۰ ریال"), TransactionType.CREDIT, 750_000, "123456", "sms_fallback", 95)
        // A labelled grouped amount wins over a later number with a currency.
        assertTx(parse(fallback, "واریز مبلغ: ۱,۰۰۰,۰۰۰\nکارمزد ۵,۰۰۰ ریال"), TransactionType.CREDIT, 1_000_000, null, "sms_fallback", 85)
    }

    @Test
    fun tomanIsTenRials() {
        assertTx(parse(rules, "بانک ملت\nواریز مبلغ ۵۰,۰۰۰ تومان\nشماره پیگیری ۶۶۱۲۰۳"),
            TransactionType.CREDIT, 500_000, "661203", "bank_mellat", 95)
        assertTx(parse(fallback, "واریز ۵۰,۰۰۰ تومان"), TransactionType.CREDIT, 500_000, null, "sms_fallback", 85)
    }

    @Test
    fun debitKeywordVetoesDeposit() {
        assertFalse(fallback.matches("واریز کارت به کارت ۱,۰۰۰,۰۰۰ ریال", "9830"))
        // The rule drops the message and the fallback sees both kinds of keyword.
        assertNull(parse(rules, "بانک ملت\nواریز مبلغ ۱,۰۰۰,۰۰۰ ریال بابت خرید"))
    }

    @Test
    fun fallbackConfidence() {
        assertTx(parse(fallback, "واریز ۱,۲۰۰,۰۰۰ ریال شماره پیگیری ۵۵۵۱۲۳"), TransactionType.CREDIT, 1_200_000, "555123", "sms_fallback", 95)
        assertTx(parse(fallback, "واریز ۱,۲۰۰,۰۰۰ ریال"), TransactionType.CREDIT, 1_200_000, null, "sms_fallback", 85)
        assertTx(parse(fallback, "برداشت ۳۰۰,۰۰۰ ریال"), TransactionType.DEBIT, 300_000, null, "sms_fallback", 70)
        assertNull(parse(fallback, "پیام بانک: ۱,۰۰۰,۰۰۰ ریال"))
    }
}
