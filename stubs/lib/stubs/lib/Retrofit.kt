// Stands for retrofit2.Retrofit, whose constructor is package-private: callFactory, baseUrl,
// converterFactories, callAdapterFactories.
package stubs.lib

import okhttp3.Call
import okhttp3.HttpUrl

class Retrofit(
    @JvmField val callFactory: Call.Factory,
    @JvmField val baseUrl: HttpUrl,
    @JvmField val converterFactories: List<Any?>,
    @JvmField val callAdapterFactories: List<Any?>
)
