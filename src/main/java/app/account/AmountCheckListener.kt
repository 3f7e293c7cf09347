/*
 * Turns a sample SMS that the user has just labelled into an ExtractedTemplate and then tests that
 * template on the same text before anything is saved. The template records the static words around
 * the number at position index and the text just before and after that amount. The test then uses
 * those same anchors to find a number again. A failure at validation or at template building shows
 * a toast and stops. Otherwise a summary dialog appears, and its Save button passes the template
 * to ResultClickListener.
 */
package app.account

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import app.persian.PersianFormatter
import app.sms.ExtractedTemplate
import app.sms.MatchPreview
import app.sms.SmsTextParser
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.galsalix.app.R

/**
 * index is the zero-based position of the amount among the numbers that SmsTextParser.findNumbers
 * returns for the normalized sample; a blank serialNumber becomes a null sender.
 */
class AmountCheckListener(
    val input: EditText,
    val host: AccountFragment,
    val sampleText: String,
    val serialNumber: String,
    val index: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val ctx = host.requireContext()
        val label = input.text?.toString()?.trim().orEmpty()
        // Labels shorter than two characters after trimming are rejected, so no template is built.
        if (label.length < 2) {
            Toast.makeText(ctx, R.string.account_review_err_short, Toast.LENGTH_SHORT).show()
            return
        }

        // 1) Template ساختن
        val senderRaw = serialNumber.ifBlank { null }
        val norm = SmsTextParser.normalizeText(sampleText)
        // A normalized text under five characters, an index with no matching number, or fewer than
        // two static words each give null, which the check below reports with a toast.
        val tpl = if (norm.length < 5) null else {
            val before = SmsTextParser.findNumbers(norm).getOrNull(index)
            if (before == null) {
                null
            } else {
                // LinkedHashSet drops duplicate words and keeps them in insertion order, so the
                // later take(40) and take(6) keep the words found first.
                val words = LinkedHashSet<String>()
                SmsTextParser.addSegment(words, norm, 0, before.start)
                SmsTextParser.addSegment(words, norm, before.end, norm.length)
                // These fixed keywords are added only when they appear in the text, which can lift
                // the word count over the two-word minimum.
                for (word in listOf("واریز", "ریال", "تومان", "حساب", "موجودی", "مبلغ")) {
                    if (norm.contains(word)) words.add(word)
                }
                if (words.size < 2) {
                    null
                } else {
                    val isToman = norm.contains("تومان") || norm.contains("تومن")
                    val rial = SmsTextParser.toLongAmount(before.value, isToman)
                    // Up to 40 characters before the amount, starting at a word boundary
                    val snippetStart = maxOf(0, before.start - 40)
                    val beforeText = if (before.start <= snippetStart) "" else {
                        var head = norm.substring(snippetStart, before.start)
                        val space = head.indexOf(' ')
                        if (space >= 0 && head.length - space - 1 >= 2) {
                            head = head.substring(space + 1)
                        }
                        head.trim()
                    }
                    // The tail is everything after the amount, and only its first 40 characters
                    // are stored as the after anchor.
                    var tail = norm.substring(minOf(norm.length, before.end)).trim()
                    if (tail.startsWith(" ")) tail = tail.trim()
                    ExtractedTemplate(
                        title = label,
                        senderNumber = SmsTextParser.normalizePhone(senderRaw),
                        exampleText = sampleText.trim().take(1000),
                        exampleAmountRials = rial,
                        staticWords = words.toList().take(40),
                        amountTokens = listOf(
                            mapOf(
                                "before" to beforeText,
                                "after" to tail.take(40),
                            ),
                        ),
                    )
                }
            }
        }
        if (tpl == null) {
            Toast.makeText(ctx, R.string.account_review_err_generate, Toast.LENGTH_SHORT).show()
            return
        }

        // 2) تست زنده روی همان متن
        val target = SmsTextParser.normalizeText(sampleText)
        // The sender check applies only when the template has a non-blank sender.
        val required = tpl.senderNumber?.takeIf { it.isNotBlank() }
        val result = when {
            required != null && SmsTextParser.normalizePhone(senderRaw) != required ->
                MatchPreview(false, "فرستنده با سرشمارهٔ الگو یکی نیست", null)
            // Any status keyword in the text fails the preview, and the message names the first
            // keyword found.
            SmsTextParser.statusKeywords.any { it in target } ->
                MatchPreview(false, "واژهٔ منفی «${SmsTextParser.statusKeywords.first { it in target }}» در متن است (واریز نیست)", null)
            tpl.staticWords.filter { it.length >= 2 }.count { it in target } < 2 ->
                MatchPreview(false, "تنها ${tpl.staticWords.filter { it.length >= 2 }.count { it in target }} واژهٔ ثابت پیدا شد (حداقل 2 لازم است)", null)
            else -> {
                var amountOk: Long? = null
                var amountReason = "عددی در جایگاه مبلغ الگو پیدا نشد"
                // For "X 500 Y" with before "X" and after "Y", the segment becomes " 500 " and 500
                // is taken. If an anchor is missing, the loop moves to the next token. An empty
                // before anchor means the start of the text, and an empty after anchor means its
                // end.
                for (tok in tpl.amountTokens) {
                    val before = tok["before"].orEmpty()
                    val after = tok["after"].orEmpty()
                    val start = if (before.isEmpty()) 0 else {
                        val b = target.indexOf(before)
                        if (b < 0) continue
                        b + before.length
                    }
                    val end = if (after.isEmpty()) target.length else {
                        val a = target.indexOf(after, start)
                        if (a < 0) continue
                        a
                    }
                    // Skips the token when after occurs no later than before's end, which also
                    // keeps substring from getting a reversed range.
                    if (end <= start) continue
                    val seg = target.substring(start, end)
                    val hits = SmsTextParser.findNumbers(seg)
                    if (hits.isNotEmpty()) {
                        amountOk = SmsTextParser.toLongAmount(
                            hits.first().value,
                            target.contains("تومان") || target.contains("تومن"),
                        )
                        amountReason = "مبلغ در جایگاه آموخته\u200cشده پیدا شد"
                        break
                    }
                }
                if (amountOk != null)
                    MatchPreview(true, amountReason, amountOk)
                else
                    MatchPreview(false, amountReason, null)
            }
        }

        // 3) گزارش
        val msg = buildString {
            // The report shows the amount from the template, not amountOk from the live test.
            append(host.getString(R.string.account_review_amount_format, PersianFormatter.formatGroupedNumber(tpl.exampleAmountRials))).append("\n")
            append(host.getString(R.string.account_review_sender_format, tpl.senderNumber ?: host.getString(R.string.account_review_any_sender))).append("\n")
            append(host.getString(R.string.account_review_words_format, tpl.staticWords.take(6).joinToString(" | "))).append("\n\n")
            append(if (result.matched) host.getString(R.string.account_review_test_ok)
                   else host.getString(R.string.account_review_test_failed_format, result.reason))
        }
        // Save hands tpl to ResultClickListener; Cancel only dismisses, because its listener is
        // null.
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.account_review_dialog_title)
            .setMessage(msg)
            .setPositiveButton(R.string.save, ResultClickListener(tpl, host))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
