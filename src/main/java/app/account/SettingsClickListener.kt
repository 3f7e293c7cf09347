/*
 * Dispatches clicks on account-screen views by an integer action code. Some codes call the
 * fragment or its view model directly, some open dialogs whose buttons get listener objects built
 * here, and some replace the current fragment through a transaction builder. Listeners hold the
 * fragment itself rather than copies of its state, so `viewModel`, `loginViewModel`, `binding` and
 * the host are read at click time. The theme picker reads its current value from the `ui_prefs`
 * preferences under `theme_mode`, defaulting to `system`.
 */
package app.account

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.viewModelScope
import app.auth.ClearPreferencesJob
import app.dialog.AlertDialogBuilder
import app.fragment.FragmentActivityHost
import app.fragment.FragmentTransactionBuilder
import app.panel.PanelFragment
import app.test.LoginFragment
import app.theme.ThemeMode
import app.util.LabeledText
import ir.galsalix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsClickListener(val fragment: AccountFragment, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // The refresh is flagged as not user-initiated.
                fragment.viewModel.refresh(userInitiated = false)
                return
            }
            1 -> {
                // A fresh field is built on each click. The same instance is the dialog's view and
                // is given to `TemplateTestListener`, which reads its text when the accept button
                // is pressed.
                val editText = EditText(fragment.requireContext())
                editText.hint = "مثال: واریز ۱٬۰۰۰٬۱۲۳ ریال ... شماره پیگیری ۱۲۳۴۵۶"
                editText.minLines = 3
                AlertDialogBuilder(fragment.requireContext()).apply {
                    params.title = "تست با متن پیامک بانک"
                    params.message = "متن کامل پیامک بانک را اینجا بچسبانید. اپ همان مسیری را طی می‌کند که با پیامک واقعی می‌رود (تشخیص ← صف ← ارسال به سرور). منبع تست: manual-test — نتیجه در لاگ تایید می‌آید."
                    params.view = editText
                    setPositiveButton(R.string.tos_accept, TemplateTestListener(editText, fragment, 0))
                    setNegativeButton(R.string.cancel)
                    show()
                }
                return
            }
            2 -> {
                fragment.toggleDetails()
                return
            }
            3 -> {
                fragment.toggleDetails()
                return
            }
            4 -> {
                val viewModel = fragment.loginViewModel
                val context = fragment.requireContext()
                // The clear job runs on the view-model scope's default dispatcher. The switch to
                // the login screen is committed right after the launch and does not wait for the
                // job.
                viewModel.viewModelScope.launch(block = ClearPreferencesJob(context, viewModel))
                val transaction = FragmentTransactionBuilder(fragment.parentFragmentManager)
                transaction.replace(LoginFragment())
                transaction.commitInternal(false)
                return
            }
            5 -> {
                val transaction = FragmentTransactionBuilder(fragment.parentFragmentManager)
                transaction.replace(PanelFragment())
                // The transaction must permit back-stack use or this throws. Adding it unnamed
                // lets Back return from the panel to this screen.
                if (!transaction.allowAddToBackStack) {
                    throw IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.")
                }
                transaction.addToBackStack = true
                transaction.name = null
                transaction.commitInternal(false)
                return
            }
            6 -> {
                // Takes a snapshot of the templates at click time. Both the labels and the row
                // listener use this same list, so their indices match.
                val state = fragment.viewModel.smsTemplates.value
                val labels = ArrayList<String>(state.size).apply {
                    for (template in state) {
                        // A null or blank sender number is shown as the "any sender" string.
                        val senderString = template.sender_number?.takeIf { !it.isBlank() } ?: fragment.getString(R.string.settings_template_sender_any)
                        add(
                            "🏦 " + template.title + "\n   " +
                            fragment.getString(R.string.settings_template_line, senderString, template.static_words.size)
                        )
                    }
                }
                // An empty list shows one placeholder row. The row listener still gets the empty
                // `labels`, so its guard ignores taps on that placeholder.
                val labelArray = if (labels.isEmpty()) {
                    listOf(fragment.getString(R.string.settings_templates_empty))
                } else {
                    labels.map { it.toString() }
                }
                AlertDialogBuilder(fragment.requireContext()).apply {
                    setTitle(R.string.settings_templates_title)
                    params.message = fragment.getString(R.string.settings_templates_hint)
                    setItems(labelArray.toTypedArray<CharSequence>(), DialogClickListener(labels, state, fragment))
                    // The positive button uses `DepositDialogClickListener` code 0 and the
                    // negative button uses code 1 of the same class; the negative one is set
                    // through `params` so it can use the back label.
                    setPositiveButton(R.string.settings_template_add, DepositDialogClickListener(0, fragment))
                    params.negativeButtonText = params.context.getText(R.string.back)
                    params.negativeButtonListener = DepositDialogClickListener(1, fragment)
                    show()
                }
                return
            }
            7 -> {
                val labels = listOf(
                    fragment.getString(R.string.settings_backup_export),
                    fragment.getString(R.string.settings_backup_import),
                    fragment.getString(R.string.settings_backup_share),
                    fragment.getString(R.string.settings_backup_clipboard)
                )
                AlertDialogBuilder(fragment.requireContext())
                    .setTitle(R.string.settings_backup_title)
                    .setItems(labels.toTypedArray<CharSequence>(), DepositDialogClickListener(3, fragment))
                    .setNegativeButton(R.string.cancel)
                    .show()
                return
            }
            8 -> {
                val modes = listOf(
                    LabeledText(ThemeMode.SYSTEM, fragment.getString(R.string.settings_theme_system)),
                    LabeledText(ThemeMode.LIGHT, fragment.getString(R.string.settings_theme_light)),
                    LabeledText(ThemeMode.DARK, fragment.getString(R.string.settings_theme_dark))
                )
                val prefs = fragment.requireContext().getSharedPreferences("ui_prefs", 0)
                val savedKey = prefs.getString("theme_mode", "system")
                // A saved key that matches no `ThemeMode` entry falls back to `SYSTEM`.
                val currentMode = ThemeMode.entries.find { modeObj -> modeObj.key == savedKey } ?: ThemeMode.SYSTEM
                val checkedIndex = modes.indexOfFirst { labelText -> labelText.mode == currentMode }
                AlertDialogBuilder(fragment.requireContext()).apply {
                    setTitle(R.string.settings_theme_title)
                    params.items = modes.map { labelText -> labelText.label }.toTypedArray<CharSequence>()
                    // `ChoiceDialogListener` receives `modes`, so a tapped row index maps straight
                    // to its `LabeledText` entry.
                    params.onClickListener = ChoiceDialogListener(modes, fragment, 0)
                    params.checkedItem = checkedIndex
                    params.isSingleChoice = true
                    setNegativeButton(R.string.cancel)
                    show()
                }
                return
            }
            9 -> {
                val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                val host: FragmentActivityHost = fragment.fragmentHost
                    ?: throw IllegalStateException("Fragment $fragment not attached to Activity")
                host.startActivityFromFragment(fragment, intent, -1)
                return
            }
            10 -> {
                fragment.confirmLogout()
                return
            }
            11 -> {
                val viewModel = fragment.viewModel
                // Runs the registration job on the view-model scope's default dispatcher, unlike
                // the self-test below, which uses IO.
                viewModel.viewModelScope.launch(block = RegisterDeviceJob(viewModel, null))
                return
            }
            else -> {
                val fragment2 = fragment
                val fragment2Binding = fragment2.binding
                if (fragment2Binding != null) {
                    // The summary shows a placeholder while the self-test runs, and only when a
                    // binding and its summary view are present.
                    fragment2Binding.summaryText?.text = "…"
                }
                val viewModel2 = fragment2.viewModel
                viewModel2.viewModelScope.launch(Dispatchers.IO, block = SelfTestJob(viewModel2, null))
                return
            }
        }
    }
}
