/*
 * Runs the positive action of confirmation dialogs on the account screen: kind 0 deletes an SMS
 * template, kind 1 removes a deposit pattern, and any other kind saves an extracted template. Each
 * action is launched in the view model's scope on Dispatchers.IO. It therefore runs off the main
 * thread and is tied to the view model rather than to the dialog.
 */
package app.account

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import ir.galsalix.app.R
import ir.galsalix.app.data.model.SmsTemplate
import ir.galsalix.app.data.model.SmsTemplateIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.sms.ExtractedTemplate

class ResultClickListener(
    private val owner: AccountFragment,
    private val payload: Any,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    /**
     * Short form for saving an extracted template; kind is fixed at 2.
     */
    constructor(payload: ExtractedTemplate, owner: AccountFragment) : this(owner, payload, 2)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val ownerFragment = owner
                val viewModel = ownerFragment.viewModel
                val deletedTemplate = payload as SmsTemplate
                viewModel.viewModelScope.launch(
                    Dispatchers.IO,
                    block = DeleteSmsTemplate(null, deletedTemplate.id, viewModel),
                )
                // The toast appears right after launching, without waiting for the delete to
                // finish.
                Toast.makeText(ownerFragment.requireContext(), R.string.template_deleted, Toast.LENGTH_SHORT).show()
            }
            1 -> {
                val ownerFragment = owner
                val viewModel = ownerFragment.viewModel
                // payload here is the PatternRow chosen in ChoiceDialogListener's kind 3.
                val deletedPattern = payload as PatternRow
                viewModel.viewModelScope.launch(
                    Dispatchers.IO,
                    block = RemoveDepositPattern(null, deletedPattern.id, viewModel),
                )
                Toast.makeText(ownerFragment.requireContext(), R.string.pattern_deleted, Toast.LENGTH_SHORT).show()
            }
            else -> {
                val savedTemplate = payload as ExtractedTemplate
                val input = SmsTemplateIn(
                    savedTemplate.title,
                    savedTemplate.senderNumber,
                    savedTemplate.exampleText,
                    savedTemplate.exampleAmountRials.toDouble(),
                    savedTemplate.staticWords,
                    savedTemplate.amountTokens,
                )
                val ownerFragment = owner
                val viewModel = ownerFragment.viewModel
                // The outcome goes to MonitorSnapshotHandler kind 1, which reports success or
                // failure on the UI thread; no toast is shown here.
                val onSaved = MonitorSnapshotHandler(1, ownerFragment)
                viewModel.viewModelScope.launch(
                    Dispatchers.IO,
                    block = SaveSmsTemplate(viewModel, input, onSaved, null),
                )
            }
        }
    }
}
