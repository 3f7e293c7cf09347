/*
 * Builds the dashboard screen: it inflates the dashboard layout, binds its status panel, details
 * section and five source rows, and sends each button to a settings section or a dialog. While the
 * view is at least STARTED, it collects the view model's flows through observer and collector
 * objects, and each `uiState` emission recolors the source rows. The bindings exist only between
 * `onCreateView` and `onDestroyView`, and `rows` is filled in `onViewCreated`, so `setRowActive`
 * works only after that step. Deposit patterns and the monitored SMS sender are edited in dialogs
 * whose choices go to `ChoiceDialogListener`, and `toAsciiDigits` turns typed Persian or
 * Arabic-Indic digits into ASCII before parsing.
 */
package app.account

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Telephony
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.auth.LoginViewModel
import app.common.PanelBinding
import app.databinding.DashboardBinding
import app.databinding.DetailBinding
import app.databinding.RowBinding
import app.dialog.AlertDialogBuilder
import app.fragment.FragmentActivityHost
import app.persian.PersianFormatter
import app.persian.SmsSenderItem
import app.sms.AddPatternAction
import app.sms.BankRegistry
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.galsalix.app.GalsalixApp
import ir.galsalix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dashboard screen: shows the state of each data source and links to the
 * shop's settings.
 */
class AccountFragment : Fragment() {

    /**
     * Scoped to this fragment and built from the application's container, so the host application
     * must be a `GalsalixApp` or the cast throws on first access.
     */
    internal val viewModel: DashboardViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { DashboardViewModel.Factory((requireActivity().application as GalsalixApp).container) },
    )

    /**
     * Scoped to the activity rather than the fragment, so every fragment of the same activity that
     * asks this way gets the same instance.
     */
    internal val loginViewModel: LoginViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = {
            viewModelFactory {
                initializer { LoginViewModel((requireActivity().application as GalsalixApp).container) }
            }
        },
    )

    /**
     * These bindings are non-null only from `onCreateView` to `onDestroyView`, and they are
     * cleared so the fragment does not keep a destroyed view hierarchy alive.
     */
    internal var binding: DashboardBinding? = null
    internal var summaryBinding: DetailBinding? = null
    internal var profileCardBinding: PanelBinding? = null

    /**
     * Keyed by the `SourceKind` values placed in `onViewCreated`, and emptied in `onDestroyView`,
     * after which `getValue` in `setRowActive` throws `NoSuchElementException`.
     */
    private lateinit var rows: Map<SourceKind, RowBinding>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DashboardBinding.inflate(inflater, container, false)
        // The status panel and details are included layouts, so they are bound from the roots that
        // the dashboard binding exposes.
        profileCardBinding = PanelBinding.bind(binding!!.statusPanel.root)
        summaryBinding = DetailBinding.bind(binding!!.details.root)

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        summaryBinding = null
        profileCardBinding = null
        binding = null
        // The map is replaced so it no longer references row bindings of the destroyed view.
        rows = emptyMap()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding!!

        // Each row binding wraps an included row layout, and the `uiState` loop updates exactly
        // these keys.
        rows = mapOf(
            SourceKind.PAYMENTS to RowBinding.bind(b.rowPayments.root),
            SourceKind.SMS to RowBinding.bind(b.rowSms.root),
            SourceKind.NOTIF to RowBinding.bind(b.rowNotif.root),
            SourceKind.SERVER to RowBinding.bind(b.rowServer.root),
            SourceKind.DEVICE to RowBinding.bind(b.rowDevice.root),
        )
        b.rowPayments.title.setText(R.string.dash_card_payments)
        b.rowSms.title.setText(R.string.dash_card_sms_inbox)
        b.rowNotif.title.setText(R.string.dash_card_notifications)
        b.rowServer.title.setText(R.string.dash_card_tracking)
        b.rowDevice.title.setText(R.string.dash_card_device)

        summaryBinding?.businessRow?.setOnClickListener { showSettings(BusinessSettingsSection.Business) }
        b.hoshyarButton.setOnClickListener { showSettings(BusinessSettingsSection.Hoshyar) }
        b.scheduleButton.setOnClickListener { showSettings(BusinessSettingsSection.Schedule) }
        b.brandingButton.setOnClickListener { showSettings(BusinessSettingsSection.Branding) }
        b.notificationsButton.setOnClickListener { showSettings(BusinessSettingsSection.Notifications) }
        summaryBinding?.accountRow?.setOnClickListener { showSettings(BusinessSettingsSection.Account) }
        summaryBinding?.supportRow?.setOnClickListener { showSettings(BusinessSettingsSection.Support) }
        summaryBinding?.teamRow?.setOnClickListener { showSettings(BusinessSettingsSection.Team) }
        summaryBinding?.toggleLabel?.setOnClickListener { toggleDetails() }
        b.buildInfoText.visibility = View.GONE
        b.profileButton.setOnClickListener { showSettings(BusinessSettingsSection.Profile) }
        b.catalogButton.setOnClickListener { showSettings(BusinessSettingsSection.Catalog) }
        b.swipeRefresh.setOnRefreshListener { viewModel.refresh(userInitiated = true) }
        b.logoutButton.setOnClickListener { confirmLogout() }
        b.deactivateButton.setOnClickListener { showSettings(BusinessSettingsSection.Deactivate) }
        b.monitoredSenderFilterText.setOnClickListener { showSenderPicker() }
        // The request is made only when RECEIVE_SMS is missing, and READ_SMS is asked for with it
        // because `inboxSenders` reads the inbox. `onRequestPermissionsResult` does not check
        // request code 1.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS), 1)
        }

        // `repeatOnLifecycle` cancels every child collector when the view drops below STARTED and
        // relaunches them on return, so each restart builds fresh observer and collector
        // instances.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val fragment = this@AccountFragment
                launch { SenderFilterObserver(fragment).observe() }
                launch { MonitoringStatusObserver(fragment).observe() }
                launch { viewModel.snapshot.collect(MonitoringCollector(fragment, 1)) }
                launch { viewModel.depositPatterns.collect(MonitoringCollector(fragment, 2)) }
                launch { viewModel.detailText.collect(MonitoringCollector(fragment, 3)) }
                launch { viewModel.paymentStats.collect(MonitoringCollector(fragment, 4)) }
                launch { viewModel.refreshing.collect(WhitelistCollector(fragment, 1)) }
                launch { viewModel.whitelist.collect(WhitelistCollector(fragment, 2)) }
                launch { viewModel.pendingApprovals.collect(WhitelistCollector(fragment, 3)) }
                launch { viewModel.captureLog.collect(WhitelistCollector(fragment, 4)) }
                // A null self-test result leaves the summary text unchanged, and any other result
                // replaces it.
                launch { viewModel.selfTest.collect { result -> if (result != null) binding?.summaryText?.text = result } }
                launch { viewModel.signedOut.collect { out -> if (out) SettingsClickListener(fragment, 4).onClick(view) } }
                // This collection runs in the repeat block itself rather than in a child launch,
                // and it suspends last, after the others have started. Each state marks a row
                // active exactly when its kind is in `activeSources`.
                viewModel.uiState.collect { state ->
                    for (kind in rows.keys) setRowActive(kind, kind in state.activeSources)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is true only between `onResume` and `onPause`.
        viewModel.dashboardVisible = true
        viewModel.evaluateAccess(userInitiated = true)
    }

    override fun onPause() {
        super.onPause()
        viewModel.dashboardVisible = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Access may have changed after a system permission prompt, so re-check it.
        viewModel.evaluateAccess(userInitiated = false)
    }

    fun confirmLogout() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.logout_title)
            .setMessage(R.string.logout_message)
            .setPositiveButton(R.string.logout_confirm) { _, _ -> viewModel.logout() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * For example, `active = true` tints the dot and the status text with the green color and
     * shows the "on" string, while `false` uses the neutral color and the "off" string.
     */
    fun setRowActive(kind: SourceKind, active: Boolean) {
        val row = rows.getValue(kind)
        val color = ContextCompat.getColor(
            requireContext(),
            if (active) R.color.dash_status_green else R.color.dash_status_neutral,
        )
        row.dot.background.setTint(color)
        val status = row.status
        status.setText(if (active) R.string.dash_source_on else R.string.dash_source_off)
        status.setTextColor(color)
    }

    /** The host that starts other screens for this fragment, while it is attached. */
    val fragmentHost: FragmentActivityHost?
        get() = activity?.let { FragmentActivityHost(it) }

    fun showSettings(section: BusinessSettingsSection) {
        // Catalog is handled here with the deposit-pattern dialog, and every other section is
        // passed to `SettingsClickListener` by its action.
        if (section == BusinessSettingsSection.Catalog) showDepositPatterns() else SettingsClickListener(this, section.action).onClick(requireView())
    }

    /** The deposit patterns: tap one to remove it, or add a new one. */
    private fun showDepositPatterns() {
        // Each label joins the bank name, sender number and grouped amount with " · ", and
        // `listOfNotNull` drops any that are null. For example, a bank name with no sender and an
        // amount of 1500000 gives "bank · 1,500,000" in the formatter's grouping. A null
        // `depositPatterns` value gives no rows and shows the empty message.
        val rows = viewModel.depositPatterns.value?.patterns.orEmpty().map { pattern ->
            PatternRow(pattern.id, listOfNotNull(pattern.bank_name, pattern.sender_number, pattern.amount?.let { PersianFormatter.formatGroupedNumber(it) }).joinToString(" · "))
        }
        AlertDialogBuilder(requireContext()).apply {
            params.title = getString(R.string.deposit_patterns_title)
            params.message = if (rows.isEmpty()) getString(R.string.deposit_patterns_empty) else null
            // The listener gets the same `rows` list the labels came from, so a tapped position
            // lines up with that list's order.
            setItems(rows.map { it.name }.toTypedArray<CharSequence>(), ChoiceDialogListener(rows, this@AccountFragment, 3))
            params.positiveButtonText = getString(R.string.deposit_pattern_add)
            params.positiveButtonListener = DialogInterface.OnClickListener { _, _ -> showAddPattern() }
            setNegativeButton(R.string.cancel)
            show()
        }
    }

    private fun showAddPattern() {
        val bank = EditText(requireContext()).apply { hint = getString(R.string.deposit_pattern_bank_hint) }
        val sender = EditText(requireContext()).apply { hint = getString(R.string.deposit_pattern_sender_hint) }
        val amount = EditText(requireContext()).apply { hint = getString(R.string.deposit_pattern_amount_hint) }
        val form = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            listOf(bank, sender, amount).forEach(::addView)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.deposit_pattern_add)
            .setView(form)
            .setPositiveButton(R.string.save) { _, _ ->
                val model = viewModel
                // The save work runs on the IO dispatcher in the view model's scope, not in the
                // fragment's. For example, "۱۲٬۵۰۰" becomes "12٬500", then the filter keeps only
                // digits and '.', giving "12500" and 12500.0. A blank field gives a null amount.
                model.viewModelScope.launch(Dispatchers.IO) {
                    val amountValue = toAsciiDigits(amount.text.toString()).filter { it.isDigit() || it == '.' }.toDoubleOrNull()
                    // When the invoked `AddPatternAction` returns null, the saved message is
                    // shown; otherwise its returned text is shown. A non-user refresh then reloads
                    // the view model's data.
                    model.detailText.value = AddPatternAction(model, bank.text.toString().trim(), sender.text.toString(), amountValue)()
                        ?: getString(R.string.deposit_pattern_saved)
                    model.refresh(false)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Picks the monitored SMS sender from the inbox's senders, or adds a bank's or one sender as a source. */
    private fun showSenderPicker() {
        // The inbox is queried on the calling thread each time the picker opens.
        val senders = inboxSenders()
        val labels = senders.map { it.address }.toTypedArray<CharSequence>()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.sender_picker_title)
            .setItems(arrayOf<CharSequence>(getString(R.string.sender_picker_none)) + labels, ChoiceDialogListener(this, senders))
            .setPositiveButton(R.string.sender_picker_add_bank) { _, _ ->
                MaterialAlertDialogBuilder(requireContext())
                    .setItems(BankRegistry.BANKS.map { it.name }.toTypedArray<CharSequence>(), ChoiceDialogListener(BankRegistry.BANKS, this, 2))
                    .show()
            }
            .setNeutralButton(R.string.sender_picker_add_sender) { _, _ ->
                MaterialAlertDialogBuilder(requireContext()).setItems(labels, ChoiceDialogListener(senders, this, 4)).show()
            }
            .show()
    }

    /**
     * Keeps the first occurrence of each address in the provider's default sort order. A null
     * cursor gives an empty list, and so does a `SecurityException` when SMS permission is
     * missing.
     */
    private fun inboxSenders(): List<SmsSenderItem> = try {
        requireContext().contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf(Telephony.Sms.ADDRESS), null, null, Telephony.Sms.DEFAULT_SORT_ORDER)
            ?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
            .orEmpty().distinct().map(::SmsSenderItem)
    } catch (e: SecurityException) {
        emptyList()
    }

    fun toggleDetails() {
        val details = summaryBinding ?: return
        val section = details.extraSection
        // A visible section counts as expanded, so a tap on the label hides it, shows the down
        // arrow and sets the label to the "show details" string; the next tap reverses all three.
        val expanded = section.visibility == View.VISIBLE
        section.visibility = if (expanded) View.GONE else View.VISIBLE
        details.toggleArrow.text = if (expanded) "\u25be" else "\u25b4"
        details.toggleLabel.text = getString(if (expanded) R.string.dash_details_show else R.string.dash_details_hide)
    }

    companion object {
        /** Replaces Persian and Arabic-Indic digits with ASCII digits. */
        @JvmStatic
        fun toAsciiDigits(s: String): String {
            val builder = StringBuilder(s.length)
            for (ch in s) {
                // The offsets map each digit block onto ASCII: U+06F0 is 1776, and 1776 − 1728 =
                // 48 ('0'). U+0660 is 1632, and 1632 − 1584 = 48 too. Every other character passes
                // through unchanged.
                val converted = when (ch) {
                    in '\u06F0'..'\u06F9' -> ch - 1728
                    in '\u0660'..'\u0669' -> ch - 1584
                    else -> ch
                }
                builder.append(converted)
            }
            return builder.toString()
        }
    }
}
