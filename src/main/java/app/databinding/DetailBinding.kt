/*
 * Binds the details section's views by id, so the dashboard can fill its rows, toggle, counts and
 * log without searching the tree. DashboardBinding builds it from the view with id details.
 */
package app.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import ir.galsalix.app.R

/** View binding of `detail.xml`, the dashboard's expandable details and monitoring log. */
class DetailBinding private constructor(
    val root: View,
    val businessRow: TextView,
    val accountRow: TextView,
    val supportRow: TextView,
    val teamRow: TextView,
    val toggleLabel: TextView,
    val toggleArrow: TextView,
    val extraSection: View,
    val errorText: TextView,
    val approvedText: TextView,
    val reviewText: TextView,
    val rejectedText: TextView,
    val logContainer: LinearLayout,
    val detailText: TextView,
) {
    companion object {
        /**
         * Every id here is required; a missing one throws IllegalArgumentException when the
         * dashboard binds. Lookups search only inside this section's view.
         */
        @JvmStatic
        fun bind(view: View): DetailBinding = DetailBinding(
            view,
            ViewCompat.requireViewById(view, R.id.businessRow),
            ViewCompat.requireViewById(view, R.id.accountRow),
            ViewCompat.requireViewById(view, R.id.supportRow),
            ViewCompat.requireViewById(view, R.id.teamRow),
            ViewCompat.requireViewById(view, R.id.toggleLabel),
            ViewCompat.requireViewById(view, R.id.toggleArrow),
            ViewCompat.requireViewById(view, R.id.extraSection),
            ViewCompat.requireViewById(view, R.id.errorText),
            ViewCompat.requireViewById(view, R.id.approvedText),
            ViewCompat.requireViewById(view, R.id.reviewText),
            ViewCompat.requireViewById(view, R.id.rejectedText),
            ViewCompat.requireViewById(view, R.id.logContainer),
            ViewCompat.requireViewById(view, R.id.detailText),
        )
    }
}
