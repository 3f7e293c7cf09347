/*
 * Exercises the network side of AppContainer against a MockWebServer: device registration, error
 * details, template upload and caching, the add-pattern action, and the transaction queue with its
 * sync. setUp must set ApiConfig.baseUrl and install AndroidKeyStoreStandIn before it builds the
 * container, so the container is created with both in place. Each test queues answers in the same
 * order the code under test makes its requests. It then reads back the recorded request bodies and
 * the values the container keeps in its preferences.
 */
package app.container

import android.util.Base64
import app.account.DashboardViewModel
import app.sms.AddPatternAction
import app.sms.MessageSource
import app.sms.ParsedTransaction
import app.sms.TemplateRepository
import app.sms.TransactionType
import config.ApiConfig
import ir.galsalix.app.data.model.SmsTemplateIn
import ir.galsalix.app.device.DeviceRegistrar
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ServerLayerTest {
    private val server = MockWebServer()
    private lateinit var container: AppContainer

    @Before
    fun setUp() {
        server.start()
        // server.url("/") ends in a slash, which is trimmed before the value is stored as the base
        // URL.
        ApiConfig.baseUrl = server.url("/").toString().trimEnd('/')
        AndroidKeyStoreStandIn.install()
        container = AppContainer(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * MockWebServer serves queued responses in order, one per request, so the order of answer()
     * calls must follow the order of the requests.
     */
    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun deviceRegistrationSignsTheChallengeAndStoresIdAndSecret() = runBlocking {
        answer(200, """{"device_id":"dev-1","challenge":"Y2hhbGxlbmdl"}""")
        answer(200, """{"status":"confirmed","signing_secret":"s3cret"}""")
        assertEquals(DeviceRegistrar.Result.Success, container.deviceRegistrar.register("Pixel"))

        // The first recorded body, from the register call, carries the PEM public key; the second,
        // from the confirm call, carries the signed challenge.
        val pem = JSONObject(server.takeRequest().body.readUtf8()).getString("public_key_pem")
        val confirm = JSONObject(server.takeRequest().body.readUtf8())
        // The PEM is turned into key bytes by dropping the armour lines, joining the base64 lines
        // and decoding them as an X.509 SubjectPublicKeyInfo for an EC key.
        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)),
        )
        // The signature is checked over the challenge string's bytes exactly as the server sent
        // them, not over its base64-decoded form.
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update("Y2hhbGxlbmdl".toByteArray()) }
        assertTrue(verifier.verify(Base64.decode(confirm.getString("signed_challenge"), Base64.DEFAULT)))
        val store = container.preferences
        assertEquals("dev-1", store.prefs.getString(store.deviceIdKey, null))
        assertEquals("s3cret", store.prefs.getString(store.signingSecretKey, null))
    }

    @Test
    fun httpErrorsReturnTheServersDetail() = runBlocking {
        answer(200, """{"device_id":"dev-2","challenge":"abc"}""")
        answer(400, """{"detail":"امضای دستگاه نامعتبر است"}""")
        assertEquals(DeviceRegistrar.Result.Failure("امضای دستگاه نامعتبر است"), container.deviceRegistrar.register("Pixel"))
        // The register step's id is kept for a retry.
        assertEquals("dev-2", container.preferences.prefs.getString(container.preferences.deviceIdKey, null))
    }

    @Test
    fun uploadedTemplateIsCached() = runBlocking {
        // The repository shares the container's API service and preferences, so its cache lives in
        // the same preferences store.
        val repository = TemplateRepository(container.apiService, container.preferences)
        val template = """{"id":"t1","title":"ملت","static_words":["واریز","مبلغ"]}"""
        answer(201, template)
        // Two answers are queued, the created template and a list holding it. After the upload,
        // the cache holds exactly that one template.
        answer(200, "[$template]")
        val input = SmsTemplateIn("ملت", null, "واریز مبلغ 1000", 1000.0)
        assertEquals("t1", repository.uploadTemplate(input).getOrThrow().id)
        assertEquals(listOf("واریز", "مبلغ"), repository.cachedTemplates().single().static_words)
    }

    @Test
    fun depositPatternErrorMessage() = runBlocking {
        // A 500 with an empty body has no detail, so the expected message ends with the status
        // code in parentheses.
        answer(500, "")
        assertEquals("\u062E\u0637\u0627 \u062F\u0631 \u0627\u0641\u0632\u0648\u062F\u0646 \u0627\u0644\u06AF\u0648 (500)", AddPatternAction(DashboardViewModel(container), "ملت", " ", 1000.0)())
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        // The blank sender string " " is sent as JSON null, not as a string.
        assertTrue(sent.isNull("sender_number"))
    }

    @Test
    fun queuedTransactionsArePostedOnce() = runBlocking {
        val tx = ParsedTransaction(TransactionType.CREDIT, 1_250_000, "IRR", "123456", "2026-12-16T10:00:00Z", MessageSource.SMS, "+98700", "bank_mellat", 95, "واریز")
        // The second enqueue of the same transaction returns false, so a duplicate is never queued
        // twice.
        assertTrue(container.transactionQueue.enqueue(tx))
        assertFalse(container.transactionQueue.enqueue(tx))
        answer(200, """{"results":[{"signal_id":"s1","accepted":true,"verdict":"AUTO_APPROVED","order_number":"A-1","created_at":"2026-12-16T10:00:01Z"}]}""")

        assertEquals("AUTO_APPROVED", container.signalSync.sync(container.transactionQueue).single().verdict)
        val signal = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("signals").getJSONObject(0)
        assertEquals(1_250_000, signal.getLong("amount"))
        assertEquals("sms", signal.getString("source_type"))
        // Once the first sync has taken the queued signal, a second sync has nothing to send: it
        // returns an empty list and makes no request, so requestCount stays at 1.
        assertTrue(container.signalSync.sync(container.transactionQueue).isEmpty())
        assertEquals(1, server.requestCount)
    }
}
