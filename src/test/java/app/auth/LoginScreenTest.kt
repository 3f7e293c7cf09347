/*
 * Drives the login screen under Robolectric against a MockWebServer. Each test queues the server's
 * answers, calls launch() to build MainActivity, then types and taps through the device helper. It
 * then checks the LoginViewModel state, the error text on screen, the stored access token and the
 * JSON the app sent. launch() must run before any helper that touches device, because device is
 * lateinit and is set only there. The Google test covers two cases on the same screen: a sign-in
 * with no credential provider, which fails, and a later one that succeeds.
 */
package app.auth

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import ir.galsalix.app.GalsalixApp
import ir.galsalix.app.MainActivity
import ir.galsalix.app.R
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.Device
import stubs.device.GoogleSignInStandIn

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private val server = MockWebServer()
    /**
     * The success body queued by both sign-in tests; of its fields, only access_token is checked,
     * as the stored token.
     */
    private val token = """{"access_token":"tok-1","token_type":"bearer","user_id":"u1","shop_id":"s1"}"""
    private val app get() = RuntimeEnvironment.getApplication() as GalsalixApp
    private lateinit var device: Device

    @After
    fun tearDown() = server.shutdown()

    private fun launch(url: String = server.url("/").toString()) {
        // Calls with no answer queued (the dashboard's, after a sign-in) get a 404 at once.
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        // Runs before the activity is built, so the screen starts with url already in place; the
        // unreachable test depends on this to send its calls to a closed port.
        Device.prepare(app, url, null)
        device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    /**
     * Waiting for quiet after the tap lets the checks see the finished result of the request the
     * tap started.
     */
    private fun tap(button: String) = device.run { tap(button); waitQuiet() }

    /**
     * The email is padded with spaces and the password is passed through as given; the first test
     * expects the email trimmed but the password's leading space kept.
     */
    private fun signIn(password: String) {
        device.type("emailInput", " shop@example.com ")
        device.type("passwordInput", password)
        tap("signInButton")
    }

    /**
     * Asks the activity's ViewModelProvider, so it returns the same LoginViewModel instance the
     * screen is driving.
     */
    private fun state() = ViewModelProvider(device.activity as MainActivity)[LoginViewModel::class.java].state.value

    private fun errorText() = device.activity.requireViewById<TextView>(R.id.errorText).text.toString()

    @Test
    fun emailSignInStoresTheAccessToken() {
        server.enqueue(MockResponse().setBody(token))
        launch()
        signIn(" secret")
        assertEquals(LoginUiState.LoggedIn, state())
        val prefs = app.container.preferences
        assertEquals("tok-1", prefs.prefs.getString(prefs.keyAccessToken, null))
        // The login post is the first request recorded, because any dashboard calls made after the
        // sign-in come later.
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("shop@example.com" to " secret", sent.getString("email") to sent.getString("password"))
    }

    @Test
    fun wrongPasswordShowsTheServersDetail() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail":"رمز اشتباه است"}"""))
        launch()
        signIn("wrong")
        // The expected text joins the status code 401 and the server's detail in the app's error
        // format.
        assertEquals("خطا 401: رمز اشتباه است", errorText())
    }

    @Test
    fun unreachableServerShowsTheNetworkError() {
        // Port 0 lets the OS pick a free loopback port; use closes the socket at once, so nothing
        // listens there and the connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        launch("http://127.0.0.1:$closedPort")
        signIn("secret")
        assertEquals(app.getString(R.string.error_network), errorText())
    }

    @Test
    fun googleSignInThroughTheStandIn() {
        launch()
        // No provider on the device: the app reports the credential step's failure.
        tap("googleButton")
        assertTrue(errorText(), errorText().contains("google-credential"))

        // With a provider installed for this email, the second tap gets an id token and exchanges
        // it for the queued token.
        GoogleSignInStandIn.install(app, "shop@example.com")
        server.enqueue(MockResponse().setBody(token))
        tap("googleButton")
        assertEquals(LoginUiState.LoggedIn, state())
        val idToken = JSONObject(server.takeRequest().body.readUtf8()).getString("id_token")
        assertEquals(GoogleSignInStandIn.idToken("shop@example.com"), idToken)
    }
}
