// Stands for okhttp3.internal.connection.RealCall.AsyncCall, whose callsPerHost, outer call,
// responseCallback, noMoreExchanges and client.dispatcher are internal. Run, it finishes itself
// through its dispatcher.
package stubs.lib

import app.sms.ServiceBuilder
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class AsyncCall(@JvmField val callsPerHost: AtomicInteger, @JvmField val outerCall: Call, @JvmField val responseCallback: Callback) : Runnable {
    override fun run() {
        outerCall.client.dispatcher.finishCall(this)
    }

    class Call(@JvmField val client: Client) {
        fun noMoreExchanges(e: IOException) {}
    }

    class Client(@JvmField val dispatcher: ServiceBuilder)

    fun interface Callback {
        fun onFailure(e: IOException)
    }
}
