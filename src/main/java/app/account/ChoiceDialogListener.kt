/*
 * Handles a click in one of the account screen's list dialogs, and kind decides what the picked
 * row means. Kind 0 applies a theme, 1 sets or clears the single SMS sender, 2 adds all senders of
 * a bank, 3 asks to confirm deleting a deposit pattern, and any other value adds one sender. Each
 * branch casts items to the element type it expects, so the list passed in must match the kind.
 * Kind 3 does not delete anything itself; it hands off to ResultClickListener with kind 1, which
 * launches the removal.
 */
package app.account

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.galsalix.app.R
import app.persian.SmsSenderItem
import app.sms.BankEntry
import app.theme.ThemeMode
import app.util.LabeledText

class ChoiceDialogListener(
    private val items: List<Any?>,
    private val owner: AccountFragment,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    /**
     * Short form used for the sender picker; it fixes kind to 1.
     */
    constructor(owner: AccountFragment, items: List<Any?>) : this(items, owner, 1)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val owningFragment = owner
                val themeItems = items
                val item = themeItems[which] as LabeledText
                val mode = item.mode
                // Persists the mode's key under theme_mode, then switches the app-wide night mode;
                // only this branch dismisses the dialog itself.
                owningFragment.requireContext().getSharedPreferences("ui_prefs", Context.MODE_PRIVATE)
                    .edit().putString("theme_mode", mode.key).apply()
                val nightMode = when (mode) {
                    ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                    ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                    ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
                AppCompatDelegate.setDefaultNightMode(nightMode)
                dialog.dismiss()
            }
            1 -> {
                val owningFragment = owner
                // The first entry clears the selected sender.
                val targetEntry = if (which == 0) null else (items[which - 1] as SmsSenderItem).address
                owningFragment.viewModel.saveSender(targetEntry)
            }
            2 -> {
                val selected = items[which] as BankEntry
                // Each sender of the bank is passed to addSender with false, then one toast names
                // the bank.
                selected.senders.forEach { sender ->
                    owner.viewModel.addSender(sender, false)
                }
                Toast.makeText(
                    owner.requireContext(),
                    owner.getString(R.string.bank_added, selected.name),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            3 -> {
                // Guards against an empty or shorter list, so a stale index opens nothing.
                if (items.isNotEmpty() && which < items.size) {
                    val pattern = items[which] as PatternRow
                    val fragment = owner
                    MaterialAlertDialogBuilder(fragment.requireContext()).apply {
                        setTitle(R.string.remove_pattern_title)
                        setMessage(fragment.getString(R.string.remove_pattern_confirm, pattern.name))
                        setPositiveButton(R.string.delete, ResultClickListener(fragment, pattern, 1))
                        setNegativeButton(R.string.cancel, null)
                        show()
                    }
                }
            }
            else -> {
                val owningFragment = owner
                val itemsChoiceSender = (items[which] as SmsSenderItem).address
                owningFragment.viewModel.addSender(itemsChoiceSender, false)
            }
        }
    }
}
