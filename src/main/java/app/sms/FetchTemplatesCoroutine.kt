/*
 * Suspending call that fetches the template list from the API and returns the response body as raw
 * text.
 */
package app.sms

internal class FetchTemplatesCoroutine(val repository: TemplateRepository) {
    suspend operator fun invoke(): String = repository.api.fetchTemplates().string()
}
