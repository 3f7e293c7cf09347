package app.signals.sync

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import ir.galsalix.app.R

/** View binding of `log_item.xml`, one row of the monitoring log. */
class ItemBinding private constructor(
    val root: View,
    val badge: TextView,
    val title: TextView,
    val meta: TextView,
) {
    companion object {
        /** Inflates without attaching; [parent] only supplies the layout parameters. */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): ItemBinding =
            bind(inflater.inflate(R.layout.log_item, parent, false))

        @JvmStatic
        fun bind(view: View): ItemBinding = ItemBinding(
            view,
            ViewCompat.requireViewById(view, R.id.badge),
            ViewCompat.requireViewById(view, R.id.title),
            ViewCompat.requireViewById(view, R.id.meta),
        )
    }
}
