/*
 * Reacts to taps on whitelist rows in one of two ways, set by kind. Kind 0 deletes the row's
 * source on the server and refreshes. Kind 1 confirms with a dialog whose save button passes the
 * first account and the sender to DialogClickListener.
 */
package app.account

import android.view.View
import androidx.lifecycle.viewModelScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ir.galsalix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Kind 0 removes a source row's sender on the server; kind 1 asks to add a candidate sender. */
class WhitelistRowClickListener(private val fragment: AccountFragment, private val kind: Int, private val row: ListRow) : View.OnClickListener {
    override fun onClick(view: View) {
        val viewModel = fragment.viewModel
        if (kind == 0) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                // A row missing either id throws inside runCatching and is reported like a server
                // error; the refresh runs either way.
                runCatching { viewModel.appContainer.apiService.removeBankSource(row.bankAccountId!!, row.sourceId!!) }
                    .onFailure { viewModel.detailText.value = "خطا در حذف سرشماره: " + it.message }
                viewModel.refresh(false)
            }
            return
        }
        val identity = row.sourceIdentity ?: return
        // Uses the first loaded account, or an empty id when none is loaded.
        val accountId = viewModel.whitelist.value?.accounts?.firstOrNull()?.id.orEmpty()
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle("افزودن فرستنده")
            .setMessage("«$identity» به فرستنده‌های پیامک این فروشگاه اضافه شود؟")
            .setPositiveButton(R.string.save, DialogClickListener(fragment, accountId, identity))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
