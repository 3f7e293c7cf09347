/*
 * Runs intake end to end under Robolectric. A bank message arrives as SMS PDUs, as a posted
 * notification or as inbox rows; it is parsed, logged by CaptureLogger and queued on the
 * transaction queue, and unique sync work is scheduled. Running that work posts the queued signals
 * to the mock server. The dispatcher answers paths ending in signals with one accepted result and
 * every other path with an empty object, so one server serves both the sync and the server check.
 * Tests poll with await because these effects are not waited on directly.
 */
package ir.galsalix.app.monitor

import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.logging.CaptureLogger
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.device.Device
import stubs.device.SmsInboxStandIn
import tasks.WorkScheduler

@RunWith(RobolectricTestRunner::class)
class IntakeTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication() as GalsalixApp
    /**
     * Expected to parse as a deposit of 500,000, with the amount given in toman, and to carry
     * reference number 661203.
     */
    private val deposit = "بانک ملت\nواریز مبلغ ۵۰,۰۰۰ تومان\nشماره پیگیری ۶۶۱۲۰۳"

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path!!.endsWith("signals")) """{"results":[{"signal_id":"s1","accepted":true,"verdict":"AUTO_APPROVED","created_at":"x"}]}""" else "{}",
            )
        }
        server.start()
        Device.prepare(app, server.url("/").toString(), null)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Polls up to 200 times with 25 ms pauses, about five seconds, then fails with the named
     * condition.
     */
    private fun await(what: String, cond: () -> Boolean) {
        repeat(200) { if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out: $what")
    }

    /**
     * An empty list means no sync work under WorkScheduler.SYNC_WORK was ever enqueued.
     */
    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkScheduler.SYNC_WORK).get()

    @Test
    fun bankSmsIsQueuedLoggedAndSentByTheScheduledWork() {
        // Three parts of one message, split inside the amount: only the joined body holds it.
        Device.receiveSms(app, Device.smsPdus("+98700", deposit, partLength = 23))
        await("sync scheduled") { syncWork().isNotEmpty() }
        val queue = app.container.transactionQueue
        // The message's 50,000 toman is queued as 500,000.
        assertEquals(500_000L, queue.pending().single().transaction.amount)
        val record = CaptureLogger.records(app).single()
        assertEquals(listOf("SMS", "+98700", "true"), listOf(record.sourceType, record.sender, record.parsed.toString()))

        // Running the scheduled work sends the queued signal, and the accepted result clears it
        // from the queue.
        Device.runWork(app)
        assertTrue(queue.pending().isEmpty())
        val signals = server.takeRequestsFor("signals")
        assertEquals("661203", JSONObject(signals.single().body.readUtf8()).getJSONArray("signals").getJSONObject(0).getString("reference_number"))
        // The periodic server check ran with it.
        val prefs = app.container.preferences
        await("server check") { prefs.prefs.getBoolean(prefs.serverConnectedKey, false) }
    }

    /**
     * Takes every request recorded so far, in order, then keeps those whose path ends with path.
     * This must be the first takeRequest in a test, because requestCount also counts requests
     * already taken and takeRequest waits for a new one.
     */
    private fun MockWebServer.takeRequestsFor(path: String) = (1..requestCount).map { takeRequest() }.filter { it.path!!.endsWith(path) }

    @Test
    fun otherSendersAreSkippedAndNonDepositsLoggedUnparsed() {
        val prefs = app.container.preferences
        // With a monitored sender set, messages from other numbers are skipped and never logged,
        // while the monitored sender's debit message is logged as not parsed.
        prefs.prefs.edit().putString(prefs.monitoredSenderKey, "09121234567").apply()
        Device.receiveSms(app, Device.smsPdus("+989350000000", deposit))
        Device.receiveSms(app, Device.smsPdus("+989121234567", "بانک ملت\nبرداشت مبلغ ۵۰,۰۰۰ ریال"))
        await("capture record") { CaptureLogger.records(app).isNotEmpty() }
        val record = CaptureLogger.records(app).single()
        assertEquals(listOf("+989121234567", "false"), listOf(record.sender, record.parsed.toString()))
        assertTrue(app.container.transactionQueue.pending().isEmpty())
        // Nothing was queued, so no sync work was scheduled either.
        assertTrue(syncWork().isEmpty())
    }

    @Test
    fun notificationDepositStaysQueuedWhileTheServerIsDown() {
        // The server is shut down first, so both the later sync and the server check find it
        // unreachable.
        server.shutdown()
        // The bank name goes in the title and the rest of the message in the text. The queued
        // transaction records the posting package as its source identity.
        Device.postNotification(app, "com.bank", "بانک ملت", deposit.substringAfter("\n"))
        await("sync scheduled") { syncWork().isNotEmpty() }
        assertEquals("com.bank", app.container.transactionQueue.pending().single().transaction.sourceIdentity)
        assertEquals("NOTIF", CaptureLogger.records(app).single().sourceType)

        // Running ConnectionMonitorWorker against the stopped server must store false. The read
        // below defaults to true, so a false result shows the value was actually written.
        runBlocking { TestListenableWorkerBuilder<ConnectionMonitorWorker>(app).build().doWork() }
        val prefs = app.container.preferences
        assertFalse(prefs.prefs.getBoolean(prefs.serverConnectedKey, true))
    }

    @Test
    fun inboxScanCountsAndQueuesEachDepositOnce() {
        val prefs = app.container.preferences
        // A learned template reads a message the bank rules would not.
        prefs.prefs.edit().putString(prefs.templatesKey, """[{"id":"t","title":"x","static_words":["مبلغ","نشست"],"amount_tokens":[{"before":"مبلغ","after":"نشست"}]}]""").apply()
        SmsInboxStandIn.add(app, "+98700", deposit, 1L, 0L)
        SmsInboxStandIn.add(app, "+98701", "مبلغ 120000 نشست", 2L, 0L)
        SmsInboxStandIn.add(app, "+98700", "بانک ملت\nبرداشت مبلغ ۵۰,۰۰۰ ریال", 3L, 0L)
        // Reads the scanned, matched and enqueued counts from the worker's output; -1 shows a key
        // that is missing.
        fun scan() = runBlocking { TestListenableWorkerBuilder<InboxSyncWorker>(app).build().doWork() }.outputData
            .let { listOf(it.getInt("scanned", -1), it.getInt("matched", -1), it.getInt("enqueued", -1)) }
        // On the first scan, three rows are scanned, two match and both are queued. The second
        // scan matches the same two but queues neither, because the queue refuses duplicates.
        assertEquals(listOf(3, 2, 2), scan())
        assertEquals(listOf(3, 2, 0), scan())
        assertEquals(setOf("bank_mellat", "sms_template"), app.container.transactionQueue.pending().map { it.transaction.parserName }.toSet())
    }
}
