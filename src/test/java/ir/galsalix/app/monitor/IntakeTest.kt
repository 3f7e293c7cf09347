package ir.galsalix.app.monitor

import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.container.AppContainer
import app.logging.ErrorLogger
import config.ApiConfig
import ir.galsalix.app.GalsalixApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import stubs.device.AndroidKeyStoreStandIn
import tasks.ListsKt

@RunWith(RobolectricTestRunner::class)
class IntakeTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication() as GalsalixApp
    private val deposit = "بانک ملت\nواریز مبلغ ۵۰,۰۰۰ تومان\nشماره پیگیری ۶۶۱۲۰۳"

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path!!.endsWith("signals")) """{"results":[{"signal_id":"s1","accepted":true,"verdict":"AUTO_APPROVED","created_at":"x"}]}""" else "{}",
            )
        }
        server.start()
        ApiConfig.baseUrl = server.url("/").toString().trimEnd('/')
        AndroidKeyStoreStandIn.install()
        app.container = AppContainer(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun await(what: String, cond: () -> Boolean) {
        repeat(200) { if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out: $what")
    }

    /** A GSM SMS-DELIVER PDU in UCS-2 from a numeric sender; part/parts > 1 adds a concatenation header. */
    private fun pdu(sender: String, text: String, part: Int = 1, parts: Int = 1): ByteArray {
        val digits = sender.trimStart('+')
        val address = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).joinToString("") { it.reversed() }
        val ud = (if (parts > 1) "0500030A%02X%02X".format(parts, part) else "") + text.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
        val hex = "00" + (if (parts > 1) "44" else "04") + "%02X91".format(digits.length) + address + "0008" + "62216101000000" + "%02X".format(ud.length / 2) + ud
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ListsKt.SYNC_WORK).get()

    private fun receive(vararg pdus: ByteArray) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bankSmsIsQueuedLoggedAndSentByTheScheduledWork() {
        // Two parts of one message: only the joined body holds the amount.
        receive(pdu("+98700", deposit.take(20), 1, 2), pdu("+98700", deposit.drop(20), 2, 2))
        await("sync scheduled") { syncWork().isNotEmpty() }
        val queue = app.container.cacheStore
        assertEquals(500_000L, queue.pending().single().transaction.amount)
        val record = ErrorLogger.records(app).single()
        assertEquals(listOf("SMS", "+98700", "true"), listOf(record.sourceType, record.sender, record.parsed.toString()))

        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(syncWork().single().id)
        await("sync") { queue.pending().isEmpty() }
        val signals = server.takeRequestsFor("signals")
        assertEquals("661203", JSONObject(signals.single().body.readUtf8()).getJSONArray("signals").getJSONObject(0).getString("reference_number"))
        // The periodic server check ran with it.
        val prefs = app.container.preferences
        await("server check") { prefs.prefs.getBoolean(prefs.serverConnectedKey, false) }
    }

    private fun MockWebServer.takeRequestsFor(path: String) = (1..requestCount).map { takeRequest() }.filter { it.path!!.endsWith(path) }

    @Test
    fun otherSendersAreSkippedAndNonDepositsLoggedUnparsed() {
        val prefs = app.container.preferences
        prefs.prefs.edit().putString(prefs.monitoredSenderKey, "09121234567").apply()
        receive(pdu("+989350000000", deposit))
        receive(pdu("+989121234567", "بانک ملت\nبرداشت مبلغ ۵۰,۰۰۰ ریال"))
        await("capture record") { ErrorLogger.records(app).isNotEmpty() }
        val record = ErrorLogger.records(app).single()
        assertEquals(listOf("+989121234567", "false"), listOf(record.sender, record.parsed.toString()))
        assertTrue(app.container.cacheStore.pending().isEmpty())
        assertTrue(syncWork().isEmpty())
    }

    @Test
    fun notificationDepositStaysQueuedWhileTheServerIsDown() {
        server.shutdown()
        val service = Robolectric.buildService(BankNotificationListenerService::class.java).create().get()
        val notification = Notification.Builder(app, "bank").setContentTitle("بانک ملت").setContentText(deposit.substringAfter("\n")).build()
        service.onNotificationPosted(StatusBarNotification("com.bank", "com.bank", 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L))
        await("sync scheduled") { syncWork().isNotEmpty() }
        assertEquals("com.bank", app.container.cacheStore.pending().single().transaction.sourceIdentity)
        assertEquals("NOTIF", ErrorLogger.records(app).single().sourceType)

        runBlocking { TestListenableWorkerBuilder<ConnectionMonitorWorker>(app).build().doWork() }
        val prefs = app.container.preferences
        assertFalse(prefs.prefs.getBoolean(prefs.serverConnectedKey, true))
    }

    @Test
    fun inboxScanCountsAndQueuesEachDepositOnce() {
        val prefs = app.container.preferences
        // A learned template reads a message the bank rules would not.
        prefs.prefs.edit().putString(prefs.templatesKey, """[{"id":"t","title":"x","static_words":["مبلغ","نشست"],"amount_tokens":[{"before":"مبلغ","after":"نشست"}]}]""").apply()
        val rows = MatrixCursor(arrayOf("address", "body", "date", "date_sent")).apply {
            addRow(arrayOf<Any>("+98700", deposit, 1L, 0L))
            addRow(arrayOf<Any>("+98701", "مبلغ 120000 نشست", 2L, 0L))
            addRow(arrayOf<Any>("+98700", "بانک ملت\nبرداشت مبلغ ۵۰,۰۰۰ ریال", 3L, 0L))
        }
        ShadowContentResolver.registerProviderInternal("sms", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = rows.also { it.moveToPosition(-1) }
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        fun scan() = runBlocking { TestListenableWorkerBuilder<InboxSyncWorker>(app).build().doWork() }.outputData
            .let { listOf(it.getInt("scanned", -1), it.getInt("matched", -1), it.getInt("enqueued", -1)) }
        assertEquals(listOf(3, 2, 2), scan())
        assertEquals(listOf(3, 2, 0), scan())
        assertEquals(setOf("bank_mellat", "sms_template"), app.container.cacheStore.pending().map { it.transaction.parserName }.toSet())
    }
}
