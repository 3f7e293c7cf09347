package app.account

import android.os.Build
import ir.galsalix.app.data.model.SmsTemplateIn
import ir.galsalix.app.device.DeviceRegistrar
import app.persian.PersianFormatter
import app.sms.DeleteCoroutine
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// The dashboard's background jobs, each started with launch(block = ...); the trailing or leading
// null is the completion the callers pass, unused.

/** Adds a suggested sender to a bank account of the shop. */
class AddCandidateSender(private val viewModel: DashboardViewModel, private val accountId: String, private val identity: String, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.addSource(accountId, identity, false)
        viewModel.refresh(false)
    }
}

/** Deletes a learned SMS template on the server. */
class DeleteSmsTemplate(completion: Continuation<Unit>?, private val templateId: String, private val viewModel: DashboardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.templates.deleteTemplate(templateId).onFailure { viewModel.detailText.value = "خطا در حذف الگو: " + it.message }
        viewModel.smsTemplates.value = viewModel.templates.cachedTemplates()
    }
}

/** Removes a deposit pattern and shows why when that fails. */
class RemoveDepositPattern(completion: Continuation<Unit>?, private val patternId: String, private val viewModel: DashboardViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DeleteCoroutine(viewModel, patternId).execute()?.let { viewModel.detailText.value = it }
        viewModel.refresh(false)
    }
}

/** Uploads a learned template and hands the outcome to [onSaved]. */
class SaveSmsTemplate(private val viewModel: DashboardViewModel, private val template: SmsTemplateIn, private val onSaved: (Any?) -> Unit, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = viewModel.templates.uploadTemplate(template)
        viewModel.smsTemplates.value = viewModel.templates.cachedTemplates()
        onSaved(result.map { })
    }
}

/** Registers this phone with the server under its model name. */
class RegisterDeviceJob(private val viewModel: DashboardViewModel, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = viewModel.appContainer.deviceRegistrar.register(Build.MODEL ?: "Android")
        viewModel.detailText.value = if (result is DeviceRegistrar.Result.Failure) result.persianMessage else "این دستگاه ثبت شد."
        viewModel.evaluateAccess(false)
    }
}

/** Checks that the server answers and tells how many transactions wait and how many templates are learned. */
class SelfTestJob(private val viewModel: DashboardViewModel, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val server = if (runCatching { viewModel.appContainer.apiService.health() }.getOrNull()?.isSuccessful == true) "در دسترس ✓" else "در دسترس نیست ✗"
        val queued = viewModel.appContainer.transactionQueue.pending().size
        viewModel.selfTest.value = "سرور: $server · در صف: ${PersianFormatter.toPersianDigits(queued.toString())} · الگوها: " +
            PersianFormatter.toPersianDigits(viewModel.templates.cachedTemplates().size.toString())
    }
}
