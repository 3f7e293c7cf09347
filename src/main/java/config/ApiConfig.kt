package config

/** Where the shop's server is and what the app tells it about itself. */
object ApiConfig {
    /** The server's address without a trailing slash: loopback unless its host points it elsewhere. */
    @JvmStatic
    var baseUrl: String = "http://127.0.0.1:8000"

    const val APP_VERSION = "1.0.0"

    const val googleServerClientId = "YOUR_SERVER_CLIENT_ID"
}
