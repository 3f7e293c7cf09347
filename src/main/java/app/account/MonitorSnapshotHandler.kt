/*
 * Turns callbacks from the account screen's view model and text fields into UI updates, and kind
 * decides the branch. Branch 0 redraws the monitoring panel from a snapshot: error line, pending
 * count and list, verdict tallies and one row per log entry. Branch 1 receives the outcome of
 * saving a template and posts a follow-up to the UI thread. The last branch suggests a title from
 * the bank recognised in an edited text, and fills target only while it is empty or still holds
 * the placeholder.
 */
package app.account

import android.text.Editable
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.signals.sync.ItemBinding
import errors.ErrorRunnable
import ir.galsalix.app.R
import ir.galsalix.app.monitor.MonitoringSnapshot
import app.crash.CrashLogger
import app.persian.PersianFormatter
import app.sms.BankRegistry
import app.sms.TextFormatter
import app.tasks.TemplateSavedRunnable

/**
 * Shared callback; [kind] selects the action: 0 renders a monitoring snapshot,
 * 1 handles the result of saving an SMS template, anything else fills the
 * title field from the bank recognised in the edited text.
 */
class MonitorSnapshotHandler(
    private val kind: Int,
    private val target: Any,
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val snapshot = value as MonitoringSnapshot
                val fragment = target as AccountFragment
                val error = snapshot.error
                // summaryBinding is read with safe calls and skipped when null, while binding is
                // dereferenced with !!, so this branch needs the main view to exist.
                fragment.summaryBinding?.errorText?.visibility = if (error != null) View.VISIBLE else View.GONE
                fragment.summaryBinding?.errorText?.text = error ?: ""
                val b = fragment.binding!!
                val count = snapshot.pending.size
                // Each ASCII digit of the count is swapped for the Persian digit at the same
                // index, so 12 becomes two Persian digits and any other character passes through.
                b.pendingCountText.text = fragment.getString(R.string.monitor_pending_count, count.toString().map { val digit = "0123456789".indexOf(it); if (digit >= 0) PersianFormatter.PERSIAN_DIGITS[digit] else it }.joinToString(""))
                if (snapshot.pending.isEmpty()) {
                    fragment.binding!!.pendingListText.text = fragment.getString(R.string.monitor_no_pending)
                } else {
                    // At most 8 pending items are shown, one per line, each formatted by
                    // TextFormatter(4).
                    fragment.binding!!.pendingListText.text = snapshot.pending.take(8).joinToString(
                        separator = "\n",
                        transform = TextFormatter(4),
                    )
                }
                val sb = fragment.summaryBinding
                if (sb != null) {
                    val log = snapshot.log.take(30)
                    var approved = 0
                    var needsReview = 0
                    var rejected = 0
                    // Only accepted entries with a known verdict count as approved or for review,
                    // and everything else lands in rejected. A log of one accepted AUTO_APPROVED
                    // entry, one accepted duplicate and one unaccepted entry gives 1, 0, 2.
                    log.forEach { item ->
                        when {
                            item.accepted && item.verdict == "AUTO_APPROVED" -> approved++
                            item.accepted && item.verdict == "NEEDS_REVIEW" -> needsReview++
                            else -> rejected++
                        }
                    }
                    sb.approvedText.text = "✅ " + PersianFormatter.toPersianDigits(approved.toString()) + " خودکار"
                    sb.reviewText.text = "⏳ " + PersianFormatter.toPersianDigits(needsReview.toString()) + " دستی"
                    sb.rejectedText.text = "❌ " + PersianFormatter.toPersianDigits(rejected.toString()) + " رد"
                    // Cleared first so each snapshot replaces the previous rows instead of adding
                    // to them.
                    sb.logContainer.removeAllViews()
                    if (log.isEmpty()) {
                        val emptyTv = TextView(fragment.requireContext()).apply {
                            text = fragment.getString(R.string.monitor_log_empty)
                            textSize = 11f
                            setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.text_muted))
                            setPadding(4, 24, 4, 24)
                            gravity = Gravity.CENTER
                        }
                        sb.logContainer.addView(emptyTv)
                    } else {
                        val inflater = fragment.layoutInflater
                        log.forEach { item ->
                            try {
                                val row = ItemBinding.inflate(inflater, sb.logContainer)
                                // Badges check accepted first and verdict second, so an unaccepted
                                // entry shows ✕ whatever its verdict, and an accepted entry with
                                // an unknown verdict shows • on the pending background.
                                val (labelText, colorRes) = when {
                                    !item.accepted -> Pair("✕", R.drawable.bg_log_rejected)
                                    item.verdict == "AUTO_APPROVED" -> Pair("✓", R.drawable.bg_log_success)
                                    item.verdict == "NEEDS_REVIEW" -> Pair("⏳", R.drawable.bg_log_pending)
                                    else -> Pair("•", R.drawable.bg_log_pending)
                                }
                                row.badge.text = labelText
                                row.badge.setBackgroundResource(colorRes)

                                // Same order for the title text; an unrecognised verdict is shown
                                // as is, and a null one gets a fixed label.
                                val verdictSafe = when {
                                    !item.accepted -> "ارسال نشد"
                                    item.verdict == "AUTO_APPROVED" -> "تایید خودکار"
                                    item.verdict == "NEEDS_REVIEW" -> "بررسی دستی"
                                    item.verdict == "duplicate" -> "تکراری"
                                    else -> item.verdict ?: "ثبت شد"
                                }
                                val titleStr = buildString {
                                    append(verdictSafe)
                                    item.amount?.let {
                                        append(" — ")
                                        // toLong truncates any fraction, so 1500000.9 is shown as
                                        // 1500000, grouped and in Persian digits.
                                        append(PersianFormatter.toPersianDigits(PersianFormatter.formatGroupedNumber(it.toDouble().toLong())))
                                    }
                                }
                                row.title.text = titleStr

                                // Order number and reason are added only when present, each
                                // followed by a separator, so the Jalali creation time always ends
                                // the line.
                                val metaStr = buildString {
                                    item.order_number?.let {
                                        append("سفارش ")
                                        append(it)
                                        append("  ·  ")
                                    }
                                    item.reason?.let {
                                        append(it)
                                        append("  ·  ")
                                    }
                                    append(PersianFormatter.formatJalaliDateTime(item.created_at))
                                }
                                row.meta.text = metaStr

                                sb.logContainer.addView(row.root)
                            } catch (e: Exception) {
                                val safeMessage = e.message ?: e.javaClass.simpleName
                                CrashLogger.log(
                                    fragment.requireContext(),
                                    "log_render_error",
                                    safeMessage,
                                    e.stackTraceToString(),
                                )
                            }
                        }
                    }
                }
            }
            1 -> {
                val fragment = target as AccountFragment
                val result = value as Result<Unit>
                // This handler is handed to SaveSmsTemplate, which ResultClickListener launches on
                // Dispatchers.IO, so both outcomes are posted to the UI thread: ErrorRunnable on
                // failure, TemplateSavedRunnable on success.
                result.exceptionOrNull()?.let { throwable ->
                    fragment.requireActivity().runOnUiThread(ErrorRunnable(throwable, 9, fragment))
                } ?: run {
                    fragment.requireActivity().runOnUiThread(TemplateSavedRunnable(18, fragment))
                }
            }
            else -> {
                val fragment = target as EditText
                val amountText = value as Editable?
                val amountStr = amountText?.toString()?.let { it.trim().toString() }
                // Blank or whitespace-only text skips the bank lookup.
                val detectedAmount = if (amountStr.isNullOrEmpty()) null else BankRegistry.findBank(amountStr, false)
                // Only overwrite a field that is empty or still holds the placeholder title.
                val bankName = detectedAmount?.name ?: "الگوی واریز"
                // When no bank matches, bankName equals the placeholder and nothing is written, so
                // the field is never reset to it.
                if (bankName != "الگوی واریز" && (fragment.text.isNullOrBlank() || fragment.text.toString() == "الگوی واریز")) {
                    fragment.setText(bankName)
                }
            }
        }
    }
}
