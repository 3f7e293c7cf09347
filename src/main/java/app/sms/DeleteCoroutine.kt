/*
 * Deletes a deposit pattern through the view model's API service and returns null on success, or
 * an error message on failure.
 */
package app.sms

import app.account.DashboardViewModel

class DeleteCoroutine(
    private val viewModel: DashboardViewModel,
    private val patternId: String
) {
    suspend fun execute(): String? {
        val response = try {
            viewModel.appContainer.apiService.deleteDepositPattern(patternId)
        } catch (exception: Exception) {
            // A failed request returns early, so the response used below is always set.
            return "خطا در حذف الگو"
        }

        return try {
            // An unsuccessful response puts its message() text into the error.
            if (response.isSuccessful) null
            else "حذف ناموفق بود (${response.message()})"
        } catch (exception: Exception) {
            "خطا در حذف الگو"
        }
    }
}
