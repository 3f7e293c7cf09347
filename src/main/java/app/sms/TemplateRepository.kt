/*
 * Keeps the SMS template list and caches the last fetched JSON in preferences, serving it when a
 * fetch fails or no refresh is forced. Fetch and upload go through CoroutineRunner with small
 * command classes that read the response body as text. Upload and delete call the API and then
 * force a refresh whose failure is ignored.
 */
package app.sms

import api.AuthApi
import api.CoroutineRunner
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.`internal`.Util
import preferences.PreferenceStore
import ir.galsalix.app.data.model.SmsTemplate
import ir.galsalix.app.data.model.SmsTemplateIn
import retrofit2.HttpException

class TemplateRepository(
    val api: AuthApi,
    private val tokenStore: PreferenceStore,
) {
    private val moshi = Moshi.Builder().build()
    private val templateAdapter = moshi.adapter<List<SmsTemplate>>(
        Types.newParameterizedType(List::class.java, SmsTemplate::class.java),
        Util.NO_ANNOTATIONS,
        null,
    )

    /**
     * Returns the cache untouched unless the call is forced or the cache is empty. The JSON is
     * parsed before it is stored, so a malformed response throws and falls back to the old cache
     * instead of replacing it.
     */
    suspend fun refreshTemplates(force: Boolean): List<SmsTemplate> {
        val cached = cachedTemplates()
        if (!force && cached.isNotEmpty()) return cached
        return try {
            val json = CoroutineRunner.execute { FetchTemplatesCoroutine(this@TemplateRepository).invoke() }
            val list = templateAdapter.fromJson(json).orEmpty()
            tokenStore.prefs
                .edit()
                .putString(tokenStore.templatesKey, json)
                .apply()

            list
        } catch (e: Exception) { cached }
    }

    /**
     * A missing or unparsable stored value yields an empty list.
     */
    fun cachedTemplates(): List<SmsTemplate> = try {
        val raw = tokenStore.prefs.getString(tokenStore.templatesKey, null)
        if (raw != null) templateAdapter.fromJson(raw).orEmpty() else emptyList()
    } catch (e: Exception) { emptyList() }

    // A failed refresh after the delete does not fail the result
    suspend fun deleteTemplate(title: String): Result<Unit> = try {
        api.deleteTemplate(title)
        runCatching { refreshTemplates(force = true) }
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }

    suspend fun uploadTemplate(template: SmsTemplateIn): Result<SmsTemplate> = try {
        val json = CoroutineRunner.execute { UploadTemplateCoroutine(this@TemplateRepository, template).invoke() }
        val created = moshi.adapter(SmsTemplate::class.java).fromJson(json)
        runCatching { refreshTemplates(force = true) }
        // A null parse of the upload body is reported as a failure, even though the refresh has
        // already run.
        if (created != null) Result.success(created) else Result.failure(IllegalStateException("empty body"))
    } catch (ex: HttpException) {
        // A 409 conflict is reported with a user-facing message
        Result.failure(if (ex.code() == 409) DuplicateTemplateException("این الگو از قبل ثبت شده است") else ex)
    } catch (e: Exception) { Result.failure(e) }
}
