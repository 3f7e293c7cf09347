// Stands for retrofit2.Retrofit, whose constructor is package-private: callFactory, baseUrl,
// converterFactories, callAdapterFactories.
package a1

import okhttp3.Call
import okhttp3.HttpUrl

class q_2(
    @JvmField val callFactory: Call.Factory,
    @JvmField val baseUrl: HttpUrl,
    @JvmField val converterFactories: List<Any?>,
    @JvmField val callAdapterFactories: List<Any?>
)
