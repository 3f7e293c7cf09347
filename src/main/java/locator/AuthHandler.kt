package locator

import okhttp3.Response

/**
 * Handles the server's answers to authenticated calls: kind 2 ends the session on a 401, so the
 * next start asks for a new login.
 */
class AuthHandler(private val kind: Int) {
    fun handle(response: Response) {
        if (kind == 2 && response.code == 401) {
            val store = ContainerLocator.provider().preferences
            store.prefs.edit().remove(store.keyAccessToken).apply()
        }
    }
}
