/*
 * Formats a value in the style fixed by kind at construction, casting the argument to the type
 * that style expects; a mismatched argument throws a cast exception.
 */
package app.sms

import app.persian.PersianFormatter
import ir.galsalix.app.data.model.PendingDeposit

// kind 0: capture record line, 1: string escaping, 2 and 3: byte as hex, otherwise: pending deposit label
class TextFormatter(private val kind: Int) : Function1<Any?, String> {
    override fun invoke(param: Any?): String {
        val ok: String = when (kind) {
            0 -> {
                param as app.sms.CaptureRecord
                // Fields are joined in declaration order, separated by the U+0002 control
                // character.
                arrayOf(param.component1().toString(), param.component2(), param.component3(), param.component4().toString(), param.component5()).joinToString(separator = "\u0002")
            }
            // Backslashes are escaped first so that those added for quotes and newlines are not
            // doubled.
            1 -> {
                (param as String).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "").replace("\t", " ")
            }
            2 -> String.format("%02x", param as Byte)
            // The mask yields 0–255, so byte -1 prints as ff.
            3 -> String.format("%02x", (param as Byte).toInt() and 0xFF)
            else -> {
                val deposit = param as PendingDeposit
                // For an amount of 12005 the code is 005, because %03d keeps leading zeros; the
                // fractional part is dropped by toLong.
                val payable = deposit.payable_amount
                val amountLabel = payable?.let { PersianFormatter.formatGroupedNumber(it.toLong()) + " \u0631\u06CC\u0627\u0644" } ?: "\u0628\u062F\u0648\u0646 \u0645\u0628\u0644\u063A \u06CC\u06A9\u062A\u0627 (\u0628\u0631\u0631\u0633\u06CC \u062F\u0633\u062A\u06CC)"
                // Last three digits of the amount, written with Persian digits; other characters are kept
                val uniquePart = payable?.let { " \u2014 \u06A9\u062F \u06CC\u06A9\u062A\u0627: " + String.format("%03d", it.toLong() % 1000).map { ch -> "0123456789".indexOf(ch).let { index -> if (index >= 0) PersianFormatter.PERSIAN_DIGITS[index] else ch } }.joinToString(separator = "") } ?: ""
                "\uD83E\uDDFE " + deposit.order_number + " \u2014 " + amountLabel + uniquePart
            }
        }
        return ok
    }
}
