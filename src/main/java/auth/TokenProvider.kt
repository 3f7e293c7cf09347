package auth

import ir.galsalix.app.data.local.TokenStore
import kotlin.reflect.KProperty0

/** Hands out the current access token; the store is only created when a request asks for it. */
class TokenProvider(private val store: KProperty0<TokenStore>) {
    fun token(): String? = store.get().accessToken
}
