/*
 * Builds and shows a Material alert dialog in two steps. The setters fill [params], and `show`
 * then turns them into a MaterialAlertDialogBuilder. When items and a message are both set, the
 * message becomes a padded view under the list.
 */
package app.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Collects a dialog's parts in [params] and shows it as a Material alert dialog; with items, the
 * message is shown under the list, since an alert dialog's message would hide it.
 */
class AlertDialogBuilder(context: Context) {
    /**
     * The only state; every setter writes here and `show` reads it once.
     */
    val params = Params(context)

    class Params(val context: Context) {
        var title: CharSequence? = null
        var message: CharSequence? = null
        var view: View? = null
        var items: Array<CharSequence>? = null
        var onClickListener: DialogInterface.OnClickListener? = null
        // -1 means no row starts checked; it matters only when `isSingleChoice` is true.
        var checkedItem = -1
        var isSingleChoice = false
        var positiveButtonText: CharSequence? = null
        var positiveButtonListener: DialogInterface.OnClickListener? = null
        var negativeButtonText: CharSequence? = null
        var negativeButtonListener: DialogInterface.OnClickListener? = null
    }

    fun setTitle(titleId: Int) = apply { params.title = params.context.getText(titleId) }

    fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener) = apply {
        params.positiveButtonText = params.context.getText(textId)
        params.positiveButtonListener = listener
    }

    /**
     * The listener is cleared, so pressing this button only dismisses the dialog.
     */
    fun setNegativeButton(textId: Int) = apply {
        params.negativeButtonText = params.context.getText(textId)
        params.negativeButtonListener = null
    }

    fun setItems(items: Array<CharSequence>, listener: DialogInterface.OnClickListener) = apply {
        params.items = items
        params.onClickListener = listener
    }

    fun show(): AlertDialog {
        val p = params
        // Example: items ["A","B"] with message "Pick one" give a list followed by a "Pick one"
        // text view. Items without a message give no extra view.
        val below = if (p.items != null && p.message != null) TextView(p.context).apply { text = p.message; setPadding(48, 16, 48, 0) } else null
        // A custom [Params.view] takes the view slot before the message view.
        val builder = MaterialAlertDialogBuilder(p.context).setTitle(p.title).setView(p.view ?: below)
        // Sets the message only when it was not already placed under the list.
        if (below == null) builder.setMessage(p.message)
        // Single choice shows radio rows with `checkedItem` preselected; otherwise plain rows,
        // whose click dismisses the dialog after calling the listener.
        p.items?.let { if (p.isSingleChoice) builder.setSingleChoiceItems(it, p.checkedItem, p.onClickListener) else builder.setItems(it, p.onClickListener) }
        p.positiveButtonText?.let { builder.setPositiveButton(it, p.positiveButtonListener) }
        p.negativeButtonText?.let { builder.setNegativeButton(it, p.negativeButtonListener) }
        return builder.show()
    }
}
