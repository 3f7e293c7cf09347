/*
 * Inflates or binds the dashboard layout and holds direct references to its views, including
 * nested bindings for the stats panel, the details section and five data-source rows. inflate only
 * creates the view and delegates to bind, which looks each id up once so callers can use these
 * fields instead of searching the tree. Each nested binding is bound inside its own included view,
 * so the rows can reuse the same inner ids without clashing.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.PanelBinding
import ir.galsalix.app.R

/** View binding of `dashboard.xml`; the swipe-to-refresh layout is the root. */
class DashboardBinding private constructor(
    val root: View,
    val swipeRefresh: SwipeRefreshLayout,
    val statusPanel: PanelBinding,
    val details: DetailBinding,
    val rowPayments: RowBinding,
    val rowSms: RowBinding,
    val rowNotif: RowBinding,
    val rowServer: RowBinding,
    val rowDevice: RowBinding,
    val hoshyarButton: View,
    val scheduleButton: View,
    val brandingButton: View,
    val notificationsButton: View,
    val profileButton: View,
    val catalogButton: View,
    val logoutButton: View,
    val deactivateButton: View,
    val buildInfoText: TextView,
    val summaryText: TextView?,
    val pendingCountText: TextView,
    val pendingListText: TextView,
    val monitoredSenderFilterText: TextView,
    val notificationsRow: View,
    val smsRow: View,
    val deviceRow: View,
    val lastTransactionView: TextView,
    val lastServerContactView: TextView,
    val queuedCountView: TextView,
    val whitelistNoticeText: TextView,
    val whitelistCandidatesTitle: View,
    val whitelistRowsContainer: LinearLayout,
    val pendingCountView: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DashboardBinding {
            // Inflated without attaching, so parent only supplies layout parameters; attaching is
            // done below when asked.
            val view = inflater.inflate(R.layout.dashboard, parent, false)
            // With a null parent and attachToParent true, the view is left unattached.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        /**
         * The root must be a SwipeRefreshLayout or the cast throws. Every id is required except
         * summaryText, which is looked up with findViewById and is null when the layout lacks it.
         * pendingCountText and pendingCountView are separate ids.
         */
        @JvmStatic
        fun bind(view: View): DashboardBinding = DashboardBinding(
            view,
            view as SwipeRefreshLayout,
            PanelBinding.bind(ViewCompat.requireViewById(view, R.id.statusPanel)),
            DetailBinding.bind(ViewCompat.requireViewById(view, R.id.details)),
            RowBinding.bind(ViewCompat.requireViewById(view, R.id.rowPayments)),
            RowBinding.bind(ViewCompat.requireViewById(view, R.id.rowSms)),
            RowBinding.bind(ViewCompat.requireViewById(view, R.id.rowNotif)),
            RowBinding.bind(ViewCompat.requireViewById(view, R.id.rowServer)),
            RowBinding.bind(ViewCompat.requireViewById(view, R.id.rowDevice)),
            ViewCompat.requireViewById(view, R.id.hoshyarButton),
            ViewCompat.requireViewById(view, R.id.scheduleButton),
            ViewCompat.requireViewById(view, R.id.brandingButton),
            ViewCompat.requireViewById(view, R.id.notificationsButton),
            ViewCompat.requireViewById(view, R.id.profileButton),
            ViewCompat.requireViewById(view, R.id.catalogButton),
            ViewCompat.requireViewById(view, R.id.logoutButton),
            ViewCompat.requireViewById(view, R.id.deactivateButton),
            ViewCompat.requireViewById(view, R.id.buildInfoText),
            view.findViewById(R.id.summaryText),
            ViewCompat.requireViewById(view, R.id.pendingCountText),
            ViewCompat.requireViewById(view, R.id.pendingListText),
            ViewCompat.requireViewById(view, R.id.monitoredSenderFilterText),
            ViewCompat.requireViewById(view, R.id.notificationsRow),
            ViewCompat.requireViewById(view, R.id.smsRow),
            ViewCompat.requireViewById(view, R.id.deviceRow),
            ViewCompat.requireViewById(view, R.id.lastTransactionView),
            ViewCompat.requireViewById(view, R.id.lastServerContactView),
            ViewCompat.requireViewById(view, R.id.queuedCountView),
            ViewCompat.requireViewById(view, R.id.whitelistNoticeText),
            ViewCompat.requireViewById(view, R.id.whitelistCandidatesTitle),
            ViewCompat.requireViewById(view, R.id.whitelistRowsContainer),
            ViewCompat.requireViewById(view, R.id.pendingCountView),
        )
    }
}
