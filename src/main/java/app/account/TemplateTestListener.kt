package app.account

import android.content.DialogInterface
import android.widget.EditText
import androidx.lifecycle.viewModelScope
import ir.galsalix.app.monitor.SmsReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Sends a pasted bank SMS the way a received one goes, from the sender "manual-test"; [kind] is the caller's action code. */
class TemplateTestListener(private val input: EditText, private val fragment: AccountFragment, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val text = input.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        val context = fragment.requireContext().applicationContext
        val viewModel = fragment.viewModel
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            SmsReceiver.process(context, "manual-test", text, System.currentTimeMillis())
            viewModel.refresh(true)
        }
    }
}
