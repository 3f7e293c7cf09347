/*
 * Handles taps in three dialogs opened from the account screen. The private constructor takes an
 * action code, and each public constructor fixes that code and fills the untyped slots `first` and
 * `second`. Action 0 turns a tapped template row into a delete confirmation. Action 1 starts a
 * background job with an account id and SMS text, then shows a toast. Action 2 reads two edit
 * fields, extracts numbers from the message text and opens a single-choice amount picker; the
 * picker's item listener and its save listener share one selection holder.
 */
package app.account

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import app.dialog.AlertDialogBuilder
import app.persian.PersianFormatter
import app.sms.SmsTextParser
import ir.galsalix.app.R
import ir.galsalix.app.data.model.SmsTemplate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * `onClick` casts `first` and `second` back according to `action`. A new action therefore needs
 * its own constructor that sets both the code and the argument order.
 */
class DialogClickListener private constructor(val action: Int, val fragment: AccountFragment, val first: Any?, val second: Any?) : DialogInterface.OnClickListener {
    constructor(labels: ArrayList<String>, templates: List<SmsTemplate>, fragment: AccountFragment) : this(0, fragment, labels, templates)

    constructor(messageEditText: EditText, amountField: AccountFragment, typeEditText: EditText) : this(2, amountField, messageEditText, typeEditText)

    constructor(fragment: AccountFragment, accountLocalId: String, sms: String) : this(1, fragment, accountLocalId, sms)

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (action) {
            0 -> {
                val labels = first as List<*>
                // Taps are ignored when `labels` is empty, which is the case when only a
                // placeholder row is shown. Index `i` is also used on `second`, so the labels and
                // templates must have the same order and length.
                if (labels.isNotEmpty() && i < labels.size) {
                    val template = (second as List<*>)[i] as SmsTemplate
                    AlertDialogBuilder(fragment.requireContext()).apply {
                        setTitle(R.string.settings_template_delete_title)
                        params.message = fragment.getString(R.string.settings_template_delete_msg, template.title)
                        setPositiveButton(R.string.delete, ResultClickListener(fragment, template, 0))
                        setNegativeButton(R.string.cancel)
                        show()
                    }
                }
                return
            }
            1 -> {
                val viewModel = fragment.viewModel
                // The job runs on the IO dispatcher, and the toast appears straight after the
                // launch, without waiting for the job to finish.
                viewModel.viewModelScope.launch(Dispatchers.IO, block = AddCandidateSender(viewModel, first as String, second as String, null))
                Toast.makeText(fragment.requireContext(), R.string.settings_applied_changed_toast, Toast.LENGTH_SHORT).show()
                return
            }
            else -> {
                val messageText = (first as EditText).text
                val string = if (messageText != null) messageText.toString().trim().toString() else ""
                val typeText = (second as EditText).text
                val pair = AccountFragment.toAsciiDigits(if (typeText != null) typeText.toString().trim().toString() else "")
                // Messages shorter than 5 characters skip parsing and fall through to the same
                // toast as a message with no numbers.
                if (string.length >= 5) {
                    val findNumbers = SmsTextParser.normalizeText(string)
                    val list = SmsTextParser.findNumbers(findNumbers)
                    if (!list.isEmpty()) {
                        // Preselect the first amount that follows the first amount keyword found in the text
                        val checkedItem = listOf("مبلغ", "واریز")
                        // Keywords are tried in list order with a case-sensitive search, so the
                        // first keyword wins even if a later one appears earlier in the text. For
                        // example, if the second keyword is at 3 and the first at 40, `preferMin`
                        // is 40.
                        var preferMin = -1
                        for (keyword in checkedItem) {
                            val index = findNumbers.indexOf(keyword, 0, false)
                            if (index >= 0) {
                                preferMin = index
                                break
                            }
                        }
                        // Chooses the first hit that starts after `preferMin`. With hits at 10 and
                        // 50 and `preferMin` 40, position 1 is chosen. With no keyword or no later
                        // hit, it falls back to 0.
                        var checkedItem2 = -1
                        var position = 0
                        for (hit in list) {
                            if (preferMin >= 0 && hit.start > preferMin) {
                                checkedItem2 = position
                                break
                            }
                            position++
                        }
                        if (checkedItem2 < 0) {
                            checkedItem2 = 0
                        }
                        // The same `IntRef` object goes to the item listener and to the save
                        // listener, so the save action reads whatever row the user last checked.
                        val selectedIndex = Ref.IntRef()
                        selectedIndex.element = checkedItem2
                        // Each label groups the digits of the value, converts them to Persian
                        // digits and appends a fixed unit suffix. The labels keep the same order
                        // as `list`, so a row index is also a hit index.
                        val amountLabels = list.map { hit ->
                            PersianFormatter.toPersianDigits(PersianFormatter.formatGroupedNumber(hit.value)) + " ریال"
                        }
                        AlertDialogBuilder(fragment.requireContext()).apply {
                            setTitle(R.string.sms_detail_choose_amount_title)
                            params.items = amountLabels.toTypedArray<CharSequence>()
                            params.onClickListener = DepositDialogClickListener(5, selectedIndex)
                            params.checkedItem = checkedItem2
                            params.isSingleChoice = true
                            // Receives the full hit list, the trimmed message and the converted
                            // type text, and resolves the chosen amount through `selectedIndex`.
                            setPositiveButton(R.string.save_template, TemplateEditListener(selectedIndex, list, fragment, string, pair))
                            setNegativeButton(R.string.cancel)
                            show()
                        }
                        return
                    }
                }
                Toast.makeText(fragment.requireContext(), R.string.template_no_amount_found, Toast.LENGTH_SHORT).show()
                return
            }
        }
    }
}
