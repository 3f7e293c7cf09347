/*
 * Declares one suspending call on path api/v1/payments/signals taking a RequestBody body.
 */
package app.sms

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PaymentApi {

    @POST("api/v1/payments/signals")
    suspend fun postPaymentSignals(@Body body: RequestBody): Response<ResponseBody>
}
