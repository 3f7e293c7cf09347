/*
 * Creates a bank account through the API service under a fixed name and returns the service's
 * response unchanged.
 */
package app.sms

import app.account.DashboardViewModel
import ir.galsalix.app.data.model.CreateBankAccountRequest

class CreateAccountAction(private val viewModel: DashboardViewModel) : SuspendAction<Any?> {
    override suspend operator fun invoke(): Any? {
        return viewModel.appContainer.apiService.createBankAccount(CreateBankAccountRequest("\u062D\u0633\u0627\u0628 \u0641\u0631\u0648\u0634\u06AF\u0627\u0647"))
    }
}
