package ir.galsalix.app.data.local

import android.content.Context
import preferences.PreferenceStore

/** Reads the session's access token from the app's preferences. */
class TokenStore(context: Context) {
    private val store = PreferenceStore(context)

    val accessToken: String?
        get() = store.prefs.getString(store.keyAccessToken, null)
}
