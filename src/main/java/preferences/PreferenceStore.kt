/*
 * Wraps one private SharedPreferences file and names the keys that other code reads and writes in
 * it, so callers use these properties instead of literal key strings.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences

/** The app's one preference file: the session, the device's registration and cached lists. */
class PreferenceStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("galsalix_prefs", Context.MODE_PRIVATE)

    val keyAccessToken = "access_token"
    val keyShopId = "shop_id"
    val keyShopSlug = "shop_slug"
    val deviceIdKey = "device_id"
    val signingSecretKey = "signing_secret"
    val templatesKey = "sms_templates"
    val monitoredSenderKey = "monitored_sender"
    val lastServerContactKey = "last_server_contact"
    val serverConnectedKey = "server_connected"

    /**
     * A token that is stored but blank counts as signed out.
     */
    fun isLoggedIn(): Boolean = !prefs.getString(keyAccessToken, null).isNullOrBlank()
}
