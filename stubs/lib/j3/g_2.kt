// Stands for okhttp3.internal.connection.RealCall.AsyncCall, whose callback, noMoreExchanges and
// client.dispatcher are internal: f = callsPerHost, g = the outer call (j = noMoreExchanges, e = its
// client, whose e is the dispatcher), e = responseCallback (f = onFailure). Run, it finishes itself
// through its dispatcher.
package j3

import app.sms.ServiceBuilder
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class g_2(@JvmField val f: AtomicInteger, @JvmField val g: Call, @JvmField val e: Callback) : Runnable {
    override fun run() {
        g.e.e.finishCall(this)
    }

    class Call(@JvmField val e: Client) {
        fun j(e: IOException) {}
    }

    class Client(@JvmField val e: ServiceBuilder)

    fun interface Callback {
        fun f(e: IOException)
    }
}
