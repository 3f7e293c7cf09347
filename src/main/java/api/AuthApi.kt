/*
 * Declares the Retrofit endpoints the app calls on the shop's server, each a suspend function that
 * callers run from a coroutine. The sign-in and device calls return tokens or device replies. The
 * rest read or change SMS templates, deposit patterns, bank accounts with their sender sources,
 * and payment data. A call typed with a body throws on a non-success status, while the ones
 * returning Response<Unit> hand the status back for the caller to check with isSuccessful.
 */
package api

import ir.galsalix.app.data.model.AddBankSourceRequest
import ir.galsalix.app.data.model.BankAccount
import ir.galsalix.app.data.model.BankSource
import ir.galsalix.app.data.model.CreateBankAccountRequest
import ir.galsalix.app.data.model.DepositPattern
import ir.galsalix.app.data.model.DepositPatternIn
import ir.galsalix.app.data.model.EmailLoginRequest
import ir.galsalix.app.data.model.GoogleAuthRequest
import ir.galsalix.app.data.model.MonitoringLogItem
import ir.galsalix.app.data.model.PendingDeposit
import ir.galsalix.app.data.model.SmsTemplateIn
import ir.galsalix.app.data.model.TokenResponse
import ir.galsalix.app.data.model.WhitelistCandidate
import ir.galsalix.app.device.ConfirmDeviceRequest
import ir.galsalix.app.device.DeviceChallenge
import ir.galsalix.app.device.DeviceConfirmed
import ir.galsalix.app.device.RegisterDeviceRequest
import ir.galsalix.app.monitor.PaymentStats
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The shop server's API; every call but the two logins and health carries the shop's token. */
interface AuthApi {
    @POST("api/v1/auth/google")
    suspend fun exchange(@Body body: GoogleAuthRequest): TokenResponse

    @POST("api/v1/auth/login")
    suspend fun emailLogin(@Body body: EmailLoginRequest): TokenResponse

    /**
     * The reply is a DeviceChallenge; confirmDevice below takes a ConfirmDeviceRequest and answers
     * with DeviceConfirmed.
     */
    @POST("api/v1/devices/register")
    suspend fun registerDevice(@Body body: RegisterDeviceRequest): DeviceChallenge

    @POST("api/v1/devices/confirm")
    suspend fun confirmDevice(@Body body: ConfirmDeviceRequest): DeviceConfirmed

    /** Raw JSON of the template list; the repository caches it as is. */
    @GET("api/v1/sms-templates")
    suspend fun fetchTemplates(): ResponseBody

    /**
     * Returns the raw body unparsed, as fetchTemplates does.
     */
    @POST("api/v1/sms-templates")
    suspend fun uploadTemplate(@Body body: SmsTemplateIn): ResponseBody

    /**
     * No body is read back; a failing status reaches the caller as an exception.
     */
    @DELETE("api/v1/sms-templates/{id}")
    suspend fun deleteTemplate(@Path("id") id: String)

    @GET("api/v1/deposit-patterns")
    suspend fun depositPatterns(): List<DepositPattern>

    @POST("api/v1/deposit-patterns")
    suspend fun submitDepositPattern(@Body body: DepositPatternIn): DepositPattern

    /**
     * Response<Unit> returns even on an error status, so callers must check isSuccessful rather
     * than rely on an exception.
     */
    @DELETE("api/v1/deposit-patterns/{id}")
    suspend fun deleteDepositPattern(@Path("id") id: String): Response<Unit>

    @GET("api/v1/bank-accounts")
    suspend fun bankAccounts(): List<BankAccount>

    @POST("api/v1/bank-accounts")
    suspend fun createBankAccount(@Body body: CreateBankAccountRequest): BankAccount

    /**
     * The account's id fills {id} in the path, and the body describes the source to add.
     */
    @POST("api/v1/bank-accounts/{id}/sources")
    suspend fun addBankSource(@Path("id") accountId: String, @Body body: AddBankSourceRequest): BankSource

    /**
     * Both path ids are needed: the account first, then the source within it.
     */
    @DELETE("api/v1/bank-accounts/{id}/sources/{sourceId}")
    suspend fun removeBankSource(@Path("id") accountId: String, @Path("sourceId") sourceId: String): Response<Unit>

    @GET("api/v1/payments/pending")
    suspend fun pendingDeposits(): List<PendingDeposit>

    @GET("api/v1/payments/monitoring-log")
    suspend fun monitoringLog(): List<MonitoringLogItem>

    @GET("api/v1/payments/stats")
    suspend fun paymentStats(): PaymentStats

    @GET("api/v1/whitelist/candidates")
    suspend fun whitelistCandidates(): List<WhitelistCandidate>

    /**
     * Only the status matters here; an unreachable server still throws, so callers wrap the call.
     */
    @GET("api/v1/health")
    suspend fun health(): Response<Unit>
}
