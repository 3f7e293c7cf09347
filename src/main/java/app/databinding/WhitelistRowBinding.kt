/*
 * Turns one row of the `whitelist_row` layout into typed fields. `inflate` builds the row, and
 * `bind` wraps an existing view by looking up its icon, title, meta and remove views by id. The
 * constructor is private, so these two are the only ways to get a binding.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import ir.galsalix.app.R

/** View binding of `whitelist_row.xml`, one row of the whitelist list. */
class WhitelistRowBinding private constructor(
    val root: View,
    val iconText: TextView,
    val titleText: TextView,
    val metaText: TextView,
    val removeButton: View,
) {
    companion object {
        /** Inflates without attaching; [parent] only supplies the layout parameters. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): WhitelistRowBinding =
            bind(inflater.inflate(R.layout.whitelist_row, parent, false))

        /**
         * Each lookup throws if the view lacks that id, so a layout missing any of the four
         * children fails here rather than at first use.
         */
        @JvmStatic
        fun bind(view: View): WhitelistRowBinding = WhitelistRowBinding(
            view,
            ViewCompat.requireViewById(view, R.id.iconText),
            ViewCompat.requireViewById(view, R.id.titleText),
            ViewCompat.requireViewById(view, R.id.metaText),
            ViewCompat.requireViewById(view, R.id.removeButton),
        )
    }
}
