/*
 * Brings SMS text and sender numbers to one form and pulls amounts out of them. normalizeText
 * unifies digits, letter variants and separators, and normalizePhone builds on it to strip
 * prefixes. findNumbers turns digit runs into positive NumberHit values with offsets, and
 * toLongAmount converts a value to a Long, optionally scaling by ten.
 */
package app.sms

import java.math.BigDecimal
import java.util.LinkedHashSet
import kotlin.math.max
import kotlin.math.min

object SmsTextParser {
    /**
     * Two runs of ten digits, so index % 10 is the digit value, e.g. index 13 gives '3'.
     */
    val persianDigits = "۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩"
    val statusKeywords = listOf(
        "برداشت",
        "قبض",
        "وام",
        "قسط",
        "کارمزد",
        "ناموفق",
        "نشد",
        "برگشت",
        "کسری",
        "بدهکار",
        "failed",
        "declined"
    )
    /**
     * A match always starts with a digit but may end with a separator.
     */
    val numberPattern = Regex("""\d[\d.,/]*""")

    /**
     * Empty or reversed ranges and segments under two characters after trimming are ignored;
     * bounds are clamped to the text.
     */
    fun addSegment(
        set: LinkedHashSet<String>,
        text: String,
        start: Int,
        end: Int
    ) {

        if (end <= start) {
            return
        }

        var segment =
            text.substring(
                max(0, start),
                min(text.length, end)
            ).trim()

        // Long segments keep only their tail, starting after the first space in it
        if (segment.length > 40) {
            segment = segment.takeLast(40).let { it.substringAfter(' ', it) }
        }

        if (segment.length >= 2) {
            set.add(segment)
        }
    }

    /**
     * Characters are mapped first, then whitespace runs collapse to one space; the zero-width
     * non-joiner and direction marks become spaces so they collapse too.
     */
    fun normalizeText(text: String): String {

        return buildString {

            text.forEach { ch ->

                val digitIndex = persianDigits.indexOf(ch)

                append(

                    when {

                        digitIndex >= 0 ->
                            ('0'.code + (digitIndex % 10)).toChar()

                        ch == 'ي' || ch == 'ى' ->
                            'ی'

                        ch == 'ك' ->
                            'ک'

                        ch == '٬' ->
                            ','

                        ch == '٫' ->
                            '.'

                        ch == '\u200C' ||
                                ch == '\u200F' ||
                                ch == '\u200E' ->
                            ' '

                        else ->
                            ch
                    }
                )
            }

        }
            .replace(Regex("""\s+"""), " ")
            .trim()
            .lowercase()
    }

    /**
     * Null or blank gives null, and input without digits comes back normalized rather than as
     * digits. Otherwise one prefix is dropped: 00989123 becomes 9123, a 98 prefix goes only above
     * 9 digits and a leading 0 only above 8, so 9850 stays whole.
     */
    fun normalizePhone(number: String?): String? {

        if (number.isNullOrBlank()) {
            return null
        }

        val normalized = normalizeText(number)

        val digits = buildString {

            normalized.forEach {

                if (it.isDigit()) {
                    append(it)
                }
            }
        }

        if (digits.isEmpty()) {
            return normalized
        }

        return when {

            digits.startsWith("0098") ->
                digits.drop(4)

            digits.length > 9 &&
                    digits.startsWith("98") ->
                digits.drop(2)

            digits.length > 8 &&
                    digits.startsWith("0") ->
                digits.drop(1)

            else ->
                digits
        }
    }

    /**
     * Commas are removed as grouping. 12/5 gives 12.5, 1402/05/10 has five characters after its
     * first slash so it gives 14020510, and 250. loses its dot. Zero, unparsable and
     * 1e15-or-larger values are dropped.
     */
    fun findNumbers(
        text: String
    ): ArrayList<NumberHit> {

        return numberPattern.findAll(text).mapNotNull {

            var raw = it.value.replace(",", "")

            // A slash with at most two characters after it is read as a decimal point; otherwise slashes are dropped
            val slash = raw.indexOf('/')

            if (slash >= 0) {

                val fraction = raw.substring(slash + 1)

                raw =
                    if (fraction.length <= 2) {
                        raw.substring(0, slash) + "." + fraction
                    } else {
                        raw.replace("/", "")
                    }
            }

            val value = raw
                .trimEnd('.')
                .takeIf { s -> s.isNotEmpty() && s != "." }
                ?.let { s ->

                    try {
                        BigDecimal(s)
                    } catch (e: Exception) {
                        null
                    }
                }

            if (
                value == null ||
                value.signum() <= 0 ||
                value >= BigDecimal("1e15")
            ) {
                null
            } else {

                NumberHit(
                    value = value,
                    start = it.range.first,
                    end = it.range.last + 1
                )
            }

        }.toCollection(ArrayList<NumberHit>())
    }

    /**
     * longValueExact fails on a fraction, and toLong then truncates: 12.5 gives 125 with
     * inferToman but 12 without.
     */
    fun toLongAmount(
        amount: BigDecimal,
        inferToman: Boolean
    ): Long {

        val value =

            if (inferToman) {
                amount.multiply(BigDecimal(10))
            } else {
                amount
            }

        return try {
            value.longValueExact()
        } catch (e: Exception) {
            value.toLong()
        }
    }
}
