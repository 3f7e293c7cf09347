/*
 * Recognises SMS bodies against templates from a provider and turns a match into a credit
 * transaction. findTemplate checks the templates in list order and returns the first whose sender,
 * static words and amount zone all fit the normalized body. Both matches and parse go through it,
 * so the provider is called again on each use.
 */
package app.sms

import android.util.Log
import app.sms.SmsTextParser.findNumbers
import app.sms.SmsTextParser.normalizePhone
import app.sms.SmsTextParser.normalizeText
import app.sms.SmsTextParser.statusKeywords
import app.sms.SmsTextParser.toLongAmount
import app.sms.text.ReferenceFinder

class SmsTemplateParser(
    private val templateProvider: () -> List<TemplateRef>,
) : MessageParser {

    fun findTemplate(body: String, sender: String): TemplateRef? {
        // A throwing provider is treated the same as having no templates.
        val templates = try { templateProvider() } catch (e: Throwable) {
            Log.w("SmsTemplateParser", "templates provider failed", e); return null
        }
        if (templates.isEmpty()) return null

        val norm = normalizeText(body)
        val senderDigits = normalizePhone(sender)

        for (t in templates) {
            val tSender = normalizePhone(t.senderNumber)
            // A template with no sender number accepts any sender; otherwise the normalized
            // numbers must be equal.
            if (!tSender.isNullOrBlank() && tSender != senderDigits) continue
            // This test does not depend on t, so any status keyword in the body rejects every
            // template.
            if (statusKeywords.any { it in norm }) continue
            // A template needs at least two static words of two or more characters, and at least
            // two of them must appear, e.g. words ["ab", "cd", "x"] keep two and both must be
            // present.
            val words = t.staticWords.filter { it.length >= 2 }
            if (words.size < 2) continue
            val hits = words.count { it in norm }
            if (hits < 2) continue
            if (extractAmount(t, norm) == null) continue
            return t
        }
        return null
    }

    override fun matches(body: String, sender: String): Boolean = findTemplate(body, sender) != null

    override fun parse(
        body: String,
        sender: String,
        timestamp: String,
        source: MessageSource,
    ): ParsedTransaction? {
        val tpl = findTemplate(body, sender) ?: return null
        val norm = normalizeText(body)
        val amountRials = extractAmount(tpl, norm) ?: return null
        return ParsedTransaction(
            transactionType = TransactionType.CREDIT,
            amount = amountRials,
            currency = "IRR",
            referenceNumber = ReferenceFinder.find(body),
            transactionTimestampIso = timestamp,
            sourceType = source,
            sourceIdentity = sender,
            parserName = "sms_template",
            parserConfidence = 90,
            rawText = body.take(1000),
        )
    }

    companion object {
        /**
         * Tokens are tried in order and the first one that yields a number wins. A missing before
         * key starts the zone at 0, and a missing after key ends it at the body end. The after
         * marker is searched only from the end of before, e.g. before "amount:" and after "rial"
         * on "amount: 50 rial" give the zone " 50 ".
         */
        fun extractAmount(tpl: TemplateRef, body: String): Long? {
            for (token in tpl.amountTokens) {
                val before = token["before"].orEmpty()
                val after = token["after"].orEmpty()
                val startAfterBefore = if (before.isNotEmpty()) {
                    val idx = body.indexOf(before)
                    if (idx < 0) continue
                    idx + before.length
                } else 0
                val endIdx = if (after.isNotEmpty()) {
                    val idx = body.indexOf(after, startAfterBefore)
                    if (idx < 0) continue
                    idx
                } else body.length
                if (endIdx <= startAfterBefore) continue
                val zone = body.substring(startAfterBefore, endIdx)
                val nums = findNumbers(zone)
                if (nums.isEmpty()) continue

                // Only the first number in the zone is used, while the toman check looks at the
                // whole body, not just the zone.
                return toLongAmount(nums.first().value, body.contains("تومان") || body.contains("تومن"))
            }
            return null
        }
    }
}
