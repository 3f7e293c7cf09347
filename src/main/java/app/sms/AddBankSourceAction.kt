/*
 * Registers a new source on a bank account through the API service and returns its response; the
 * flag selects a notification package or an SMS sender.
 */
package app.sms

import app.account.DashboardViewModel
import ir.galsalix.app.data.model.AddBankSourceRequest
import ir.galsalix.app.data.model.BankAccount

class AddBankSourceAction(private val viewModel: DashboardViewModel, private val account: BankAccount, private val viaNotification: Boolean, private val value: String) : SuspendAction<Any?> {
    override suspend operator fun invoke(): Any? {
        // The type string decides which of the two fields carries value; the other field is sent
        // as null.
        return viewModel.appContainer.apiService.addBankSource(account.id, AddBankSourceRequest(if (viaNotification) { "notification_package" } else { "sms_sender" }, if (viaNotification) { null } else { value }, if (viaNotification) { value } else { null }))
    }
}
