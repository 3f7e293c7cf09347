/*
 * Turns bank SMS text into a ParsedTransaction with an amount in rials, a type, an optional
 * reference and a confidence score. The kind field picks the path: kind 0 decides matching by
 * keyword lists, other kinds match when a bank is found from the sender or the text, and parse
 * uses bank profile rules only for kind 1, otherwise going straight to parseFallback. Both amount
 * searches first mark spans that must not be read as the amount, then take the first number
 * outside them with 4 to 15 digits and a value of at least 1000. Toman amounts are scaled by ten.
 */
package app.sms

import app.sms.text.ReferenceFinder
import kotlin.math.max
import kotlin.math.min

/**
 * bankName is the parserName of parseFallback results, and parse replaces it only when the
 * registry resolves a bank.
 */
internal class TransactionSmsParser(
    private val bankName: String,
    private val kind: Int,
) : MessageParser {
    /**
     * Any hit here marks the message as credit in parseFallback, but a message that also hits
     * debitKeywords is rejected there.
     */
    private val creditKeywords = listOf(
        "واریز",
        "اناکارت",
        "اِناکارت",
        "variz",
        "deposit",
        "انتقال به",
        "دریافت",
        "افزایش موجودی",
        "credit",
    )

    /**
     * Matching is a case-insensitive substring test, so these words also hit inside longer words.
     */
    private val debitKeywords = listOf(
        "برداشت",
        "خرید",
        "transfer",
        "purchase",
        "payment",
        "انتقال از",
        "debit",
    )

    override fun matches(message: String, sender: String): Boolean {
        // For kind 0, a hit in the shared SmsPatterns debit list refuses the message before the
        // local credit and debit lists are consulted.
        if (kind == 0) {
            val normalized = SmsTextParser.normalizeText(message)
            if (SmsPatterns.debitKeywords.any { normalized.contains(it, ignoreCase = true) }) return false
            if (creditKeywords.any { normalized.contains(it, ignoreCase = true) }) return true
            return debitKeywords.any { normalized.contains(it, ignoreCase = true) }
        }
        // A sender counts as alphanumeric when it has a dot and does not start with a digit. If
        // the lookup fails, the first bank whose keywords occur in the raw, unnormalized message
        // is used.
        val alpha = sender.contains(".") && !sender.first().isDigit()
        val bank = BankRegistry.findBank(sender, alpha)
            ?: BankRegistry.BANKS.firstOrNull { bank -> bank.keywords.any { message.contains(it, ignoreCase = true) } }
        return bank != null
    }

    override fun parse(
        message: String,
        sender: String,
        timestamp: String,
        source: MessageSource,
    ): ParsedTransaction? {
        if (kind != 1) return parseFallback(message, sender, timestamp, source)
        val normalized = SmsTextParser.normalizeText(message)
        val senderKey = SmsTextParser.normalizePhone(sender)
        // The first rule wins, either by equal normalized sender or by a keyword in the text, so
        // the order of bankRules settles ties.
        val bankRule = SmsPatterns.bankRules.firstOrNull { rule ->
            rule.senders.any { SmsTextParser.normalizePhone(it) == senderKey } ||
                rule.keywords.any { normalized.contains(it, ignoreCase = true) }
        }

        var rulePayload: ProfileMatch? = null
        if (bankRule != null) {
            val isDeposit = bankRule.depositWords.any { normalized.contains(it, ignoreCase = true) }
            val hasNegative = bankRule.negativeWords.any { normalized.contains(it, ignoreCase = true) }
            // Only deposits without any negative word use the rule amounts. Everything else falls
            // through to parseFallback below.
            if (isDeposit && !hasNegative) {
                val forbidden = SmsPatterns.sensitivePatterns.flatMap { pattern ->
                    pattern.findAll(normalized).map { match -> match.range }
                }

                // The sequence is lazy, so the patterns are tried in order and scanning stops at
                // the first acceptable candidate.
                val winner = bankRule.amountPatterns.asSequence().flatMap { pattern ->
                    pattern.findAll(normalized).mapNotNull { match ->
                        val numberGroup = match.groups[1] ?: return@mapNotNull null
                        if (forbidden.any { range -> overlaps(numberGroup.range, range) }) return@mapNotNull null
                        val numeric = numberGroup.value.filter { it.isDigit() }
                        // Separators are stripped first, so 1,250,000 counts as seven digits. 0999
                        // passes this length check but fails the 1000 floor.
                        if (numeric.length !in 4..15) return@mapNotNull null
                        val value = numeric.toLongOrNull() ?: return@mapNotNull null
                        if (value < 1000) return@mapNotNull null
                        // The window runs from 10 characters before the match to 14 after its last
                        // character. A match at 20..30 reads indexes 10 until 45, clamped to the
                        // text.
                        val left = max(0, match.range.first - 10)
                        val right = min(normalized.length, match.range.last + 15)
                        val localContext = normalized.substring(left, right)
                        val isToman = localContext.contains("تومان") ||
                            localContext.contains("تومن") ||
                            localContext.lowercase().contains("toman")
                        // Toman amounts are stored in rials
                        val amountRials = if (isToman) value * 10 else value
                        // For example, 50000 next to a Toman word becomes 500000 rials, and the
                        // trimmed match text is kept as matchedString.
                        AmountCandidate(amountRials, isToman, match.value.trim())
                    }
                }.firstOrNull()

                if (winner != null) {
                    // The reference is group 1 of the first ref pattern that matches anywhere in
                    // the text, wherever the amount was found.
                    val reference = bankRule.refPatterns.asSequence()
                        .mapNotNull { pattern ->
                            pattern.find(normalized)?.groupValues?.get(1)
                        }
                        .firstOrNull()
                    rulePayload = ProfileMatch(
                        amountRials = winner.value,
                        isToman = winner.isToman,
                        reference = reference,
                        matchedString = winner.text,
                        profile = bankRule,
                    )
                }
            }
        }

        if (rulePayload?.amountRials != null) {
            val alpha = sender.contains(".") && !sender.first().isDigit()
            // The bank is resolved again only for parserName, with bank_profile used when none is
            // found. Confidence is 95 with a reference and 90 without.
            val resolvedBank = BankRegistry.findBank(sender, alpha)
                ?: BankRegistry.BANKS.firstOrNull { bank -> bank.keywords.any { message.contains(it, ignoreCase = true) } }
            return ParsedTransaction(
                transactionType = TransactionType.CREDIT,
                amount = rulePayload.amountRials,
                currency = "IRR",
                referenceNumber = rulePayload.reference,
                transactionTimestampIso = timestamp,
                sourceType = source,
                sourceIdentity = sender,
                parserName = resolvedBank?.parserName ?: "bank_profile",
                parserConfidence = if (rulePayload.reference == null) 90 else 95,
                rawText = message.take(600),
            )
        }

        // After a rule miss, the fallback result is kept. Only its parserName is swapped when the
        // registry, queried with alpha false, or a message keyword names a bank.
        val fallback = parseFallback(message, sender, timestamp, source) ?: return null
        val fallbackBank = BankRegistry.findBank(sender, alpha = false)
            ?: BankRegistry.BANKS.firstOrNull { bank -> bank.keywords.any { message.contains(it, ignoreCase = true) } }
            ?: return fallback
        return fallback.copy(parserName = fallbackBank.parserName)
    }

    fun parseFallback(
        message: String,
        sender: String,
        timestamp: String,
        source: MessageSource,
    ): ParsedTransaction? {
        val normalized = SmsTextParser.normalizeText(message)
        val isCredit = creditKeywords.any { normalized.contains(it, ignoreCase = true) }
        val isDebit = debitKeywords.any { normalized.contains(it, ignoreCase = true) }
        // Both lists hitting, or neither, leaves the direction ambiguous, so no transaction is
        // returned.
        if (isCredit == isDebit) return null
        val type = if (isCredit) TransactionType.CREDIT else TransactionType.DEBIT

        // The match ranges below index into searchText, so the forbidden spans and the amount
        // matches must come from this same string.
        val searchText = SmsTextParser.normalizeText(normalized)

        // Spans of balances, card numbers, accounts and references, never taken as the amount
        val forbiddenRanges = mutableListOf<IntRange>()

        Regex("""(?:مانده|موجودی|مانده\s*حساب|مانده\s*کارت|موجودی\s*حساب|موجودی\s*کارت|موجودی\s*سپرده|مانده\s*سپرده|موجودي)[:\s]*([0-9,،.٬\s]+)""").findAll(searchText).forEach {
            it.groups[1]?.range?.let { range -> forbiddenRanges.add(range) }
        }

        // Card-like runs are forbidden as whole matches, label included, while the other three
        // searches mark only group 1.
        Regex("""(?:\b\d{4}[\s\-]?\d{4}[\s\-]?\d{4}[\s\-]?\d{4}\b|\b\d{6}[\s\*\-xX]{4,8}\d{4}\b|(?:کارت|card)[:\s]*[0-9\s\-xX*]{10,22})""").findAll(searchText).forEach {
            forbiddenRanges.add(it.range)
        }

        Regex("""(?:به\s+حساب|از\s+حساب|حساب|سپرده|به\s+سپرده|از\s+سپرده)[:\s]*(\d{6,24})""").findAll(searchText).forEach {
            it.groups[1]?.range?.let { range -> forbiddenRanges.add(range) }
        }

        Regex("""(?:شماره\s*پیگیری|کد\s*پیگیری|پیگیری|شماره\s*ارجاع|کد\s*ارجاع|شماره\s*تراکنش|کد\s*تراکنش|کد\s*رهگیری|شماره\s*رهگیری|ref|rrn|سند)[:\s:=]*(\d{4,})""").findAll(searchText).forEach {
            it.groups[1]?.range?.let { range -> forbiddenRanges.add(range) }
        }

        // The patterns go from most to least specific: labelled amounts, then numbers followed by
        // a currency word, then digits grouped in threes.
        val amountPatterns = listOf(
            Regex("""(?:مبلغ\s*واریز|واریز\s*مبلغ|مبلغ\s*برداشت|برداشت\s*مبلغ|مبلغ\s*تراکنش|مبلغ\s*خرید|مبلغ\s*انتقال|مبلغ|واریز|برداشت|خرید|انتقال\s*به)[:\s:=]+([0-9,،.٬\s]+?)(?:\s*(ریال|تومان|تومن|IRR))?(?=\s|$|[،.,\-\n](?!\d))"""),
            Regex("""([0-9,،.٬\s]+?)\s*(ریال|تومان|تومن|IRR)"""),
            Regex("""(\d{1,3}(?:[,،.]\d{3})+)\s*(ریال|تومان|تومن|IRR)?"""),
        )

        var amountCandidate: AmountCandidate? = null
        // The first pattern that yields a valid candidate ends the loop, so a labelled amount
        // beats a currency-suffixed one even when it appears later in the text.
        for (pattern in amountPatterns) {
            amountCandidate = pattern.findAll(searchText).mapNotNull { match ->
                val numberGroup = match.groups[1] ?: return@mapNotNull null
                if (forbiddenRanges.any { range -> overlaps(numberGroup.range, range) }) return@mapNotNull null
                val clean = numberGroup.value.replace("[^0-9]".toRegex(), "")
                if (clean.length !in 4..15) return@mapNotNull null
                val value = clean.toLongOrNull() ?: return@mapNotNull null
                if (value < 1000) return@mapNotNull null
                val currencySignal = if (match.groups.size > 2) match.groups[2]?.value.orEmpty() else ""
                val left = max(0, match.range.first - 10)
                val right = min(searchText.length, match.range.last + 15)
                val localContext = searchText.substring(left, right)
                // A Toman word in group 2 or anywhere in the window marks the amount as Toman.
                // Unlike the rule path, the Latin spelling is not checked here.
                val isToman = currencySignal.contains("تومان") || currencySignal.contains("تومن") ||
                    localContext.contains("تومان") || localContext.contains("تومن")
                val amountRials = if (isToman) value * 10 else value
                AmountCandidate(amountRials, isToman, match.value.trim())
            }.firstOrNull()
            if (amountCandidate != null) break
        }

        if (amountCandidate == null) return null

        val reference = ReferenceFinder.find(normalized)
        // Debits score 70 whether or not a reference was found.
        val confidence = if (type == TransactionType.CREDIT && reference != null) {
            95
        } else if (type == TransactionType.CREDIT) {
            85
        } else {
            70
        }
        return ParsedTransaction(
            transactionType = type,
            amount = amountCandidate.value,
            currency = "IRR",
            referenceNumber = reference,
            transactionTimestampIso = timestamp,
            sourceType = source,
            sourceIdentity = sender,
            parserName = bankName,
            parserConfidence = confidence,
            rawText = message.take(600),
        )
    }

    /**
     * The test is inclusive: 5..9 and 9..12 overlap because max 9 is not above min 9, while 5..8
     * and 9..12 do not.
     */
    private fun overlaps(a: IntRange, b: IntRange): Boolean = max(a.first, b.first) <= min(a.last, b.last)
}
