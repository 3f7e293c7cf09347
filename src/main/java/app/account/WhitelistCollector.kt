/*
 * Turns values from the monitoring screen's flows into view updates on the fragment's bindings,
 * with the constructor's kind choosing the handler for every value this instance receives. The
 * status handler sets the per-source row states, the warning rows and the summary texts. The
 * whitelist handler first flattens a snapshot into an ordered list of ListRow values: each bank
 * account with its sources, then up to six merged candidate senders. It then inflates one row view
 * per entry into a container that it empties first. Every handler reads the binding as it is at
 * the moment the value arrives.
 */
package app.account

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.databinding.WhitelistRowBinding
import app.crash.CrashLogger
import app.persian.PersianFormatter
import app.sms.CaptureRecord
import app.sms.MonitoringStatus
import ir.galsalix.app.R
import ir.galsalix.app.monitor.WhitelistSnapshot
import kotlinx.coroutines.flow.FlowCollector
import java.time.Instant

/** Renders one of the monitoring screen's flows; [kind] selects which. */
class WhitelistCollector(
    private val fragment: AccountFragment,
    private val kind: Int,
) : FlowCollector<Any?> {

    /**
     * Kind 0 expects a MonitoringStatus, 1 a Boolean, 2 a nullable WhitelistSnapshot, 3 any list,
     * and every other kind a list of CaptureRecord, so the value's type must match the kind or the
     * cast throws; a null snapshot is ignored.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> showStatus(value as MonitoringStatus)
            1 -> showRefreshing(value as Boolean)
            2 -> (value as WhitelistSnapshot?)?.let { showWhitelist(it) }
            3 -> showPendingCount(value as List<*>)
            else -> showCaptureLog(value as List<CaptureRecord>)
        }
    }

    private fun showStatus(status: MonitoringStatus) {
        // fragment.binding must be non-null whenever a value arrives, because the !! throws
        // otherwise; the same holds for every handler here that reads it.
        val binding = fragment.binding!!
        // A new status means the refresh has finished, so the swipe spinner is stopped here as
        // well as by showRefreshing.
        binding.swipeRefresh.isRefreshing = false
        fragment.setRowActive(SourceKind.PAYMENTS, status.monitoringEnabled)
        fragment.setRowActive(SourceKind.SMS, status.smsEnabled)
        fragment.setRowActive(SourceKind.NOTIF, status.notificationsEnabled)
        fragment.setRowActive(SourceKind.SERVER, status.serverConnected)
        fragment.setRowActive(SourceKind.DEVICE, status.deviceVerified)

        // These rows are warnings: shown only while the matching source is off
        binding.notificationsRow.isVisible = !status.notificationsEnabled
        binding.smsRow.isVisible = !status.smsEnabled
        binding.deviceRow.isVisible = !status.deviceVerified
        binding.lastTransactionView.text = status.lastTransactionText
        binding.lastServerContactView.text = status.lastServerContactText
        binding.queuedCountView.text = status.queuedCountText
    }

    /**
     * This only ever turns the spinner off; a true value leaves it as it is.
     */
    private fun showRefreshing(isRefreshing: Boolean) {
        if (!isRefreshing) fragment.binding!!.swipeRefresh.isRefreshing = false
    }

    private fun showWhitelist(snapshot: WhitelistSnapshot) {
        val message = snapshot.statusMessage
        // A null message hides the notice, so a message from an earlier snapshot does not stay on
        // screen.
        if (message != null) {
            fragment.binding!!.whitelistNoticeText.text = message
            fragment.binding!!.whitelistNoticeText.isVisible = true
        } else {
            fragment.binding!!.whitelistNoticeText.isVisible = false
        }
        val accounts = snapshot.accounts
        val candidates = snapshot.candidates
        // Row order is fixed: each account's title, then its sources or a hint row when it has
        // none, and after all accounts the candidate rows.
        val rows = buildList {
            accounts.forEach { account ->
                add(ListRow(
                    RowType.BANK_TITLE,
                    if (account.is_active) account.bank_name else "${account.bank_name} (غیرفعال)"
                ))
                if (account.sources.isEmpty()) {
                    add(ListRow(RowType.HINT, "— هنوز سرشماره‌ای ثبت نشده —"))
                } else {
                    account.sources.forEach { source ->
                        val label = source.sender_number ?: source.package_name ?: source.notification_title ?: "—"
                        val origin = buildList {
                            // A source counts as a bank-app notification when it has a package
                            // name or its type is "notification_package"; otherwise it is labelled
                            // as SMS, and a disabled source gets an extra "inactive" part joined
                            // with " · ".
                            if (source.package_name != null || source.source_type == "notification_package")
                                add("اعلان اپ بانک")
                            else add("پیامک")
                            if (!source.is_enabled) add("غیرفعال")
                        }.joinToString(" · ")
                        add(
                            ListRow(
                                type = RowType.SOURCE,
                                title = label,
                                meta = origin,
                                bankAccountId = account.id,
                                sourceId = source.id,
                                removable = true,
                            )
                        )
                    }
                }
            }
            // Only candidates that are not yet whitelisted and have a non-blank identity can
            // become rows.
            val unwhitelisted = candidates
                .filterNot { it.already_whitelisted }
                .filter { it.source_identity.isNotBlank() }
            // Group candidates by their phone number with Persian/Arabic digits and country prefixes normalized
            val normalized = unwhitelisted.groupBy { candidate ->
                candidate.source_identity
                    .map { char ->
                        when (char) {
                            in '\u06F0'..'\u06F9' -> '0' + (char - '\u06F0')
                            in '\u0660'..'\u0669' -> '0' + (char - '\u0660')
                            else -> char
                        }
                    }
                    .joinToString("")
                    .filter(Char::isDigit)
                    .ifBlank { candidate.source_identity.trim().lowercase() }
                    .let { value ->
                        when {
                            // Only digits survive the filtering above, so "+98 912 345 6789"
                            // reaches this point as "989123456789" and "۰۰۹۸۹۱۲۳۴۵۶۷۸۹" reaches it
                            // as "00989123456789"; this branch strips the "0098" prefix.
                            value.startsWith("0098") -> value.removePrefix("0098")
                            // The length check keeps short codes intact: "989123456789" (12
                            // digits) becomes "9123456789", while "98765" stays as it is.
                            value.startsWith("98") && value.length > 9 -> value.removePrefix("98")
                            // "09123456789" becomes "9123456789", so all the forms above land in
                            // the same group; an identity with no digits is grouped by its trimmed
                            // lowercase text instead.
                            value.startsWith("0") && value.length > 8 -> value.removePrefix("0")
                            else -> value
                        }
                    }
            }
            // Each group keeps only its candidate with the most hits, and that candidate's raw
            // identity becomes the row title. Groups are then ranked by hits and cut to six; for
            // example, groups whose best counts are 9, 4 and 7 render in the order 9, 7, 4.
            val deduped = normalized
                .map { (_, group) -> group.maxBy { it.hits } }
                .sortedByDescending { it.hits }
                .take(6)
            deduped.forEach { candidate ->
                add(
                    ListRow(
                        type = RowType.CANDIDATE,
                        title = candidate.source_identity,
                        meta = "${persianDigits(candidate.hits.toString())} بار دیده شده",
                        sourceIdentity = candidate.source_identity,
                    )
                )
            }
        }

        val container = fragment.binding!!.whitelistRowsContainer
        // Each snapshot rebuilds the list from scratch; without this, rows from earlier snapshots
        // would pile up.
        container.removeAllViews()
        val inflater = fragment.layoutInflater
        for (row in rows) {
            // A row that fails to inflate or bind is reported and skipped, and the remaining rows
            // still render.
            try {
                // The binding's two-argument inflate uses the container only for layout
                // parameters, so the row appears only once addView below runs.
                val rowBinding = WhitelistRowBinding.inflate(inflater, container)
                val icon = rowBinding.iconText
                val title = rowBinding.titleText
                val meta = rowBinding.metaText
                val remove = rowBinding.removeButton
                when (row.type) {
                    RowType.BANK_TITLE -> {
                        icon.isVisible = true
                        icon.text = "🏦"
                        title.text = row.title
                        title.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.origin_gold))
                        title.textSize = 13f
                        remove.isVisible = false
                    }
                    RowType.HINT -> {
                        icon.isVisible = false
                        title.text = row.title
                        title.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.text_muted))
                        title.textSize = 12f
                        remove.isVisible = false
                    }
                    RowType.SOURCE -> {
                        icon.isVisible = false
                        title.text = "✅ " + row.title
                        meta.text = row.meta
                        meta.isVisible = true
                        remove.isVisible = true
                        // On source rows the listener goes on the remove button with kind 0; it
                        // carries the row's bankAccountId and sourceId.
                        remove.setOnClickListener(WhitelistRowClickListener(fragment, 0, row))
                    }
                    RowType.CANDIDATE -> {
                        icon.isVisible = false
                        title.text = "➕ " + row.title
                        title.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.banana_ink))
                        meta.text = row.meta
                        meta.isVisible = true
                        remove.isVisible = false
                        // On candidate rows the whole row is clickable with kind 1 and carries
                        // sourceIdentity.
                        rowBinding.root.setOnClickListener(WhitelistRowClickListener(fragment, 1, row))
                    }
                }
                container.addView(rowBinding.root)
            } catch (e: Exception) {
                CrashLogger.log(
                    fragment.requireContext(),
                    "whitelist_render_error",
                    e.message ?: e.javaClass.simpleName,
                    e.stackTraceToString(),
                )
            }
        }
        // The heading's visibility is worked out from the full candidate list: it shows when at
        // least one candidate isn't already whitelisted.
        fragment.binding!!.whitelistCandidatesTitle.isVisible = candidates.any { !it.already_whitelisted }
    }

    private fun showPendingCount(list: List<*>) {
        val count = list.size
        val binding = fragment.binding!!
        // Only the list's size is used, and it is shown with Persian digits, so 12 pending items
        // show as "۱۲".
        binding.pendingCountView.text = fragment.getString(R.string.pending_approval_count, persianDigits(count.toString()))
    }

    private fun showCaptureLog(events: List<CaptureRecord>) {
        // An empty list leaves the detail text exactly as it was; it is neither cleared nor
        // hidden.
        if (events.isNotEmpty()) {
            val sb = StringBuilder(fragment.requireContext().getString(R.string.account_debug_log))
            sb.append("\n")
            // The first five events in list order are written, each as a header line (parsed or
            // unparsed icon, sender, formatted time) followed by an indented detail line.
            events.take(5).forEach { event ->
                val icon = if (event.parsed) "📥 " else "❓ "
                // atMs is taken as epoch milliseconds and passed on as an ISO-8601 UTC string, for
                // example 0 becomes "1970-01-01T00:00:00Z".
                sb.append("$icon${event.sender} — ${PersianFormatter.formatJalaliDateTime(Instant.ofEpochMilli(event.atMs).toString())}\n")
                sb.append("   ${event.detail}\n")
            }
            // If detailBinding is null, nothing is written.
            fragment.summaryBinding?.detailText?.text = sb.toString().trim()
            fragment.summaryBinding?.detailText?.isVisible = true
        }
    }

    /** Replaces ASCII digits with Persian ones. */
    private fun persianDigits(input: String): String {
        val builder = StringBuilder(input.length)
        for (char in input) {
            // A digit's position in "0123456789" selects the entry of PERSIAN_DIGITS at the same
            // index, so "2025" maps entries 2, 0, 2, 5; any other character passes through
            // unchanged.
            val index = "0123456789".indexOf(char)
            builder.append(if (index >= 0) PersianFormatter.PERSIAN_DIGITS[index] else char)
        }
        return builder.toString()
    }

}
