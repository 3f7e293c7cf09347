package interceptors

import auth.TokenProvider
import locator.AuthHandler
import okhttp3.Interceptor
import okhttp3.Response
import preferences.PreferenceStore

/**
 * Adds what the server needs to know to each request: kind 2 the session's bearer token, kind 4
 * the registered device's id; the token-provider form adds the bearer token and lets the handler
 * see the answer.
 */
class ApiInterceptor private constructor(
    private val kind: Int,
    private val store: () -> PreferenceStore?,
    private val tokens: TokenProvider?,
    private val handler: AuthHandler?,
) : Interceptor {
    constructor(kind: Int, store: PreferenceStore) : this(kind, { store }, null, null)

    constructor(kind: Int, store: () -> PreferenceStore) : this(kind, store, null, null)

    constructor(tokens: TokenProvider, handler: AuthHandler) : this(0, { null }, tokens, handler)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        val prefs = store()
        val token = tokens?.token() ?: prefs?.takeIf { kind == 2 }?.let { it.prefs.getString(it.keyAccessToken, null) }
        if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
        if (kind == 4 && prefs != null) {
            prefs.prefs.getString(prefs.deviceIdKey, null)?.let { request.header("X-Device-Id", it) }
        }
        val response = chain.proceed(request.build())
        handler?.handle(response)
        return response
    }
}
