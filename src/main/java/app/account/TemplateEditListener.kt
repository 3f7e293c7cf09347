/*
 * Opens the dialog for naming a new SMS template, but only after checking that the shared counter
 * points at a valid entry; otherwise it shows a toast. The title field is prefilled with a
 * suggested bank name. The save button hands the field, the keyword, the initial text and the
 * chosen index to AmountCheckListener.
 */
package app.account

import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.galsalix.app.R
import kotlin.jvm.internal.Ref
import app.sms.BankRegistry

class TemplateEditListener(
    private val counter: Ref.IntRef,
    private val entries: ArrayList<*>,
    private val owner: AccountFragment,
    private val keyword: String,
    private val initialText: String,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // counter is a shared reference read at click time, so it reflects the latest selection; a
        // value such as -1, or one past the end, shows the toast instead.
        val index = counter.element
        val owningFragment = owner
        if (index >= 0 && index < entries.size) {
            val editIndex = counter.element
            val optionsLayout = LinearLayout(owningFragment.requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // Padding values are raw pixels, not dp.
                setPadding(48, 24, 48, 0)
            }
            // Blank text skips the lookup and leaves only the keyword fallback.
            val hasValues = !initialText.isBlank()
            val detectedBank = keyword
            // A bank recognised from the message text wins; the placeholder title does not count.
            val detectedAmount = if (hasValues) {
                val trimmed = initialText.trim().toString()
                val bank = if (trimmed.isEmpty()) null else BankRegistry.findBank(trimmed, false)
                (bank?.name ?: "الگوی واریز").takeIf { it != "الگوی واریز" }
            } else null
            // Otherwise fall back to the first bank whose keyword occurs in the sender.
            val defaultSuggestion = detectedAmount
                ?: BankRegistry.BANKS.firstOrNull { bank ->
                    bank.keywords.any { detectedBank.contains(it, ignoreCase = true) }
                }?.name
                ?: ""
            // If neither source yields a bank, the field starts empty. An example is blank text
            // together with a keyword that contains no bank keyword.
            val exampleAmountInput = EditText(owningFragment.requireContext()).apply {
                hint = owningFragment.getString(R.string.sms_template_title_hint)
                inputType = InputType.TYPE_CLASS_TEXT
                setText(defaultSuggestion)
            }
            optionsLayout.addView(exampleAmountInput)
            MaterialAlertDialogBuilder(owningFragment.requireContext()).apply {
                setTitle(R.string.save_sms_template)
                setView(optionsLayout)
                // editIndex is captured now, so a later change to counter does not affect which
                // entry is saved.
                setPositiveButton(
                    R.string.save,
                    AmountCheckListener(exampleAmountInput, owningFragment, detectedBank, initialText, editIndex),
                )
                setNegativeButton(R.string.cancel, null)
                show()
            }
        } else {
            Toast.makeText(
                owningFragment.requireContext(),
                R.string.select_sms_first,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
