// Stands for okhttp3.internal.Util (okhttp 4.12.0), whose assertionsEnabled (a) and okHttpName (g)
// are Kotlin-internal to OkHttp; same values.
package g3

import okhttp3.OkHttpClient

object b_2 {
    @JvmField
    val a = OkHttpClient::class.java.desiredAssertionStatus()

    @JvmField
    val g = "OkHttp"
}
