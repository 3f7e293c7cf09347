package api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's Moshi, and network calls run off the main thread. */
object CoroutineRunner {
    @JvmField
    val moshi: Moshi? = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    suspend fun <T> execute(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
}
