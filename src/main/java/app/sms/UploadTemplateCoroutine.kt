/*
 * Suspending call that uploads one template and returns the response body as raw text.
 */
package app.sms

import ir.galsalix.app.data.model.SmsTemplateIn

internal class UploadTemplateCoroutine(val repository: TemplateRepository, val template: SmsTemplateIn) {
    suspend operator fun invoke(): String = repository.api.uploadTemplate(template).string()
}
