/*
 * Submits a deposit pattern for a bank through the API service and reports the outcome as a
 * message: null when the call does not throw, otherwise a fixed error text.
 */
package app.sms

import api.CoroutineRunner
import retrofit2.HttpException
import app.account.DashboardViewModel
import ir.galsalix.app.data.model.DepositPatternIn

class AddPatternAction(private val viewModel: DashboardViewModel, private val bankName: String, private val senderNumber: String?, private val amount: Double?) : SuspendAction<String?> {
    override suspend operator fun invoke(): String? {
        try {
            // A blank or whitespace-only sender number is sent as null; others are sent trimmed.
            CoroutineRunner.execute { viewModel.appContainer.apiService.submitDepositPattern(DepositPatternIn(bankName, senderNumber?.trim()?.takeIf { it.isNotEmpty() }, amount)) }
        } catch (e: HttpException) {
            // Any status other than 409 is appended in parentheses to a generic error text, so a
            // 500 response ends in "(500)".
            val code = e.code()
            // 409: the pattern is already registered
            return if (code == 409) { "\u0627\u06CC\u0646 \u0627\u0644\u06AF\u0648 \u0627\u0632 \u0642\u0628\u0644 \u062B\u0628\u062A \u0634\u062F\u0647 \u0627\u0633\u062A" } else { "\u062E\u0637\u0627 \u062F\u0631 \u0627\u0641\u0632\u0648\u062F\u0646 \u0627\u0644\u06AF\u0648 (" + code + ")" }
        } catch (e: Exception) {
            // Any other exception gets a fixed message with no status code.
            return "\u062E\u0637\u0627 \u062F\u0631 \u0627\u0641\u0632\u0648\u062F\u0646 \u0627\u0644\u06AF\u0648\u06CC \u0648\u0627\u0631\u06CC\u0632"
        }
        // Null tells the caller the submission completed without error.
        return null
    }
}
