// Stands for okhttp3.internal.Util (okhttp 4.12.0), whose okHttpName is Kotlin-internal to OkHttp;
// same value.
package stubs.lib

object OkHttpUtil {
    @JvmField
    val okHttpName = "OkHttp"
}
