package app.sms

class DeleteCoroutine(
    private val source: ClientModules,
    private val itemName: String
) {
    /**
     * Returns null on success, or an error message when the call or result check fails.
     */
    suspend fun execute(): String? {
        val response = try {
            source.container.apiService.delete(itemName)
        } catch (exception: Exception) {
            return "خطا در حذف الگو"
        }

        // Reading the result can also throw, so it shares the same fallback message.
        return try {
            if (response.result.isSuccess) null
            else "حذف ناموفق بود (${response.result.message})"
        } catch (exception: Exception) {
            "خطا در حذف الگو"
        }
    }
}
