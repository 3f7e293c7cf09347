/*
 * Handles the account screen's dialog clicks, choosing the action by the kind given at
 * construction and treating which as the tapped button or list item. Kind 0 opens a form whose
 * accept button passes the pasted message and sender fields to DialogClickListener. Kind 5 records
 * the tapped index into an IntRef the caller reads later. Kind 3 runs backup on the SMS templates
 * saved in preferences, and every other kind just dismisses.
 */
package app.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import api.CoroutineRunner
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.squareup.moshi.Types
import ir.galsalix.app.R
import ir.galsalix.app.data.model.SmsTemplate
import ir.galsalix.app.data.model.SmsTemplateIn
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Kind 0 opens the paste-an-SMS dialog, 1 closes the templates dialog, 3 runs the chosen backup
 * item (export, import, share, clipboard) and 5 keeps the chosen amount row in its IntRef.
 */
class DepositDialogClickListener(private val kind: Int, private val target: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // target is cast per kind, so a target of the wrong type for its kind fails with
        // ClassCastException.
        when (kind) {
            0 -> {
                val fragment = target as AccountFragment
                val context = fragment.requireContext()
                val message = EditText(context).apply { hint = "متن کامل پیامک واریز"; minLines = 3 }
                val sender = EditText(context).apply { hint = "سرشمارهٔ فرستنده (اختیاری)" }
                val form = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(message)
                    addView(sender)
                }
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.settings_template_add)
                    .setView(form)
                    .setPositiveButton(R.string.tos_accept, DialogClickListener(message, fragment, sender))
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            // which is the tapped item's index, for example 2 for the third row.
            5 -> (target as Ref.IntRef).element = which
            3 -> backup(target as AccountFragment, which)
            else -> dialog.dismiss()
        }
    }

    private fun backup(fragment: AccountFragment, which: Int) {
        val context = fragment.requireContext()
        val viewModel = fragment.viewModel
        val store = viewModel.appContainer.preferences
        // With nothing saved, the templates read as the JSON array "[]".
        val json = store.prefs.getString(store.templatesKey, null) ?: "[]"
        // Falls back to internal storage when external storage is unavailable. Both locations use
        // the same fixed file name, so an export overwrites the previous one.
        val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "sms-templates.json")
        when (which) {
            0 -> {
                file.writeText(json)
                Toast.makeText(context, file.path, Toast.LENGTH_LONG).show()
            }
            // Reads the exported file, uploads each template one by one and counts the successes;
            // for example, three parsed templates with one failed upload report 2. A missing or
            // unreadable file counts as zero.
            1 -> viewModel.viewModelScope.launch(Dispatchers.IO) {
                val adapter = CoroutineRunner.moshi!!.adapter<List<SmsTemplate>>(Types.newParameterizedType(List::class.java, SmsTemplate::class.java))
                // Missing example text becomes an empty string, and a missing example amount
                // becomes 0.0.
                val saved = runCatching { adapter.fromJson(file.readText()).orEmpty() }.getOrDefault(emptyList()).count { t ->
                    viewModel.templates.uploadTemplate(
                        SmsTemplateIn(t.title, t.sender_number, t.example_text.orEmpty(), t.example_amount ?: 0.0, t.static_words, t.amount_tokens, t.is_enabled),
                    ).isSuccess
                }
                viewModel.smsTemplates.value = viewModel.templates.cachedTemplates()
                viewModel.detailText.value = "الگوهای واردشده: $saved"
            }
            // Shares the JSON as plain text through the system chooser rather than as a file.
            2 -> context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, json), null))
            else -> {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("sms-templates", json))
                Toast.makeText(context, "کپی شد", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
