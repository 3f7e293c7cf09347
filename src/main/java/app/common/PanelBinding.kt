/*
 * Binds the stats card's text views by id and keeps the card as both root and card, since the
 * layout's root is the card itself.
 */
package app.common

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import ir.galsalix.app.R

/** View binding of `panel.xml`, the payment-stats card; the card is the layout's root. */
class PanelBinding private constructor(
    val root: View,
    val card: View,
    val revenue: TextView,
    val autoApproved: TextView,
    val manualDecisions: TextView,
    val needsReview: TextView,
    val summary: TextView,
) {
    companion object {
        /**
         * requireViewById throws IllegalArgumentException when an id is missing, so a layout
         * change fails at bind time rather than later.
         */
        @JvmStatic
        fun bind(view: View): PanelBinding = PanelBinding(
            view,
            view,
            ViewCompat.requireViewById(view, R.id.revenue),
            ViewCompat.requireViewById(view, R.id.autoApproved),
            ViewCompat.requireViewById(view, R.id.manualDecisions),
            ViewCompat.requireViewById(view, R.id.needsReview),
            ViewCompat.requireViewById(view, R.id.summary),
        )
    }
}
