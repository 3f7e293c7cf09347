package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.App
import app.auth.LoginViewModel
import app.common.PanelBinding
import app.databinding.DashboardBinding
import app.databinding.DetailBinding
import app.databinding.RowBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.galsalix.app.R
import kotlinx.coroutines.launch

/**
 * Dashboard screen: shows the state of each data source and links to the
 * shop's settings.
 */
class AccountFragment : Fragment() {

    /**
     * Scoped to this fragment, so the ViewModel is cleared with it rather than shared with the
     * activity.
     */
    private val viewModel: DashboardViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { DashboardViewModel.Factory((requireActivity().application as App).container) },
    )

    private val loginViewModel: LoginViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = {
            viewModelFactory {
                initializer { LoginViewModel((requireActivity().application as App).container) }
            }
        },
    )

    /**
     * These hold views only between onCreateView and onDestroyView and are nulled there, so no
     * view outlives its layout.
     */
    private var binding: DashboardBinding? = null
    private var summaryBinding: DetailBinding? = null
    private var profileCardBinding: PanelBinding? = null

    private lateinit var rows: Map<SourceKind, RowBinding>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DashboardBinding.inflate(inflater, container, false)
        // The panel and details are included layouts, bound separately from the root binding.
        profileCardBinding = PanelBinding.bind(binding!!.statusPanel.root)
        summaryBinding = DetailBinding.bind(binding!!.details.root)

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        summaryBinding = null
        profileCardBinding = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Safe to force here because onViewCreated always runs after onCreateView has set binding.
        val b = binding!!

        // Every SourceKind used by setRowActive must be a key here, because getValue throws for a
        // missing kind.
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

        // Collection pauses below STARTED and resumes on restart, so the rows are repainted from
        // the latest state after each return.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    for (kind in rows.keys) setRowActive(kind, kind in state.activeSources)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The visibility flag is set here and cleared in onPause, so it is true only while the
        // screen is resumed.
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
     * This needs an attached context and live row views, so it is only called from the collection
     * that is tied to the view lifecycle.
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

    fun toggleDetails() {
        // This returns without effect when the view has already been destroyed.
        val details = summaryBinding ?: return
        val section = details.extraSection
        // The current visibility is the only toggle state. Expanded collapses, and the arrow and
        // label then point to showing the section again.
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
