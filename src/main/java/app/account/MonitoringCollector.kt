/*
 * Routes a second group of monitoring-screen flows to the views, with the kind fixed at
 * construction. It updates the sender-filter text, forwards snapshots to the fragment, sets the
 * detail text and fills the payment-stats card with Persian-digit numbers.
 */
package app.account

import android.view.View
import androidx.core.content.ContextCompat
import app.persian.PersianFormatter
import ir.galsalix.app.R
import ir.galsalix.app.monitor.DepositPatternsSnapshot
import ir.galsalix.app.monitor.MonitoringSnapshot
import ir.galsalix.app.monitor.PaymentStats
import kotlinx.coroutines.flow.FlowCollector

/** Renders one of the monitoring screen's flows; [kind] selects which. */
class MonitoringCollector(
    private val fragment: AccountFragment,
    private val kind: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            // The kinds are 0 for the sender phone, 1 for a snapshot, 2 for deposit patterns, 3
            // for detail text, and anything else for payment stats. A value of the wrong type
            // makes the cast throw.
            0 -> showSenderFilter(value as String?)
            1 -> (value as MonitoringSnapshot?)?.let { MonitorSnapshotHandler(0, fragment)(it) }
            // Deposit patterns are not shown on this screen
            2 -> { value as DepositPatternsSnapshot? }
            // A null string leaves the previous detail text in place.
            3 -> (value as String?)?.let { fragment.summaryBinding?.detailText?.text = it }
            else -> showPaymentStats(value as PaymentStats?)
        }
    }

    private fun showSenderFilter(phone: String?) {
        fragment.binding!!.monitoredSenderFilterText.apply {
            // A null or whitespace-only phone shows the missing-filter text in the softer color,
            // and any other value is formatted into the ready text in gold. Both branches set the
            // same background.
            if (phone.isNullOrBlank()) {
                text = fragment.getString(R.string.monitored_sender_filter_missing)
                setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.banana_ink_soft))
                setBackgroundResource(R.drawable.bg_account_rows_panel)
            } else {
                text = fragment.getString(R.string.monitored_sender_filter_ready, phone)
                setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.origin_gold))
                setBackgroundResource(R.drawable.bg_account_rows_panel)
            }
        }
    }

    private fun showPaymentStats(stats: PaymentStats?) {
        // Without a payment-stats binding, the value is dropped.
        fragment.profileCardBinding?.let { b ->
            val card = b.card
            // A null value hides the card completely rather than showing zeros.
            if (stats == null) {
                card.visibility = View.GONE
            } else {
                card.visibility = View.VISIBLE
                val s = stats.sales
                val a = stats.autoConfirm
                b.revenue.text = PersianFormatter.toPersianDigits(PersianFormatter.formatGroupedNumber(s.revenue.toLong()))
                b.autoApproved.text = PersianFormatter.toPersianDigits(a.autonomousApproved.toString())
                // Manual decisions are approvals plus rejections, so 3 approved and 2 rejected
                // show as "۵".
                b.manualDecisions.text = PersianFormatter.toPersianDigits((a.manualApproved + a.manualRejected).toString())
                b.needsReview.text = PersianFormatter.toPersianDigits(a.needsReviewOpen.toString())
                b.summary.text = fragment.getString(
                    R.string.payment_autonomy_summary,
                    PersianFormatter.toPersianDigits(s.totalOrders.toString()),
                    PersianFormatter.toPersianDigits(s.paidOrders.toString()),
                )
            }
        }
    }

}
