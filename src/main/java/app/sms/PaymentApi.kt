/*
 * Declares one suspending call on path api/v1/payments/signals taking an f3.B_2 body.
 */
package app.sms

interface PaymentApi {

    @w3.o_2("api/v1/payments/signals")
    suspend fun postPaymentSignals(@w3.a_2 body: f3.B_2): u3.Q_2<f3.F_2>
}
