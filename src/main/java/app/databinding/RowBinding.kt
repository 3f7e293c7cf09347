/*
 * Binds a data-source row's dot, title and status views, looked up inside the row so each row's
 * copies stay apart.
 */
package app.databinding

import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import ir.galsalix.app.R

/** View binding of `row.xml`, one data-source row of the dashboard. */
class RowBinding private constructor(
    val root: View,
    val dot: View,
    val title: TextView,
    val status: TextView,
) {
    companion object {
        /**
         * Each id is required and searched only within this row's view.
         */
        @JvmStatic
        fun bind(view: View): RowBinding = RowBinding(
            view,
            ViewCompat.requireViewById(view, R.id.dot),
            ViewCompat.requireViewById(view, R.id.title),
            ViewCompat.requireViewById(view, R.id.status),
        )
    }
}
