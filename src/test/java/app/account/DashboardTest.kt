/*
 * Drives MainActivity under Robolectric against a MockWebServer whose dispatcher serves canned
 * JSON from a mutable map keyed by method and path, and records every request body so tests can
 * assert what was posted. Each test edits the answers before launch, which stores a token so the
 * app opens signed in. It then taps views by name and answers dialogs through the Device helper,
 * waiting for the app to go quiet between steps. Assertions read rendered texts, toasts, stored
 * preferences and the recorded requests.
 */
package app.account

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import app.sms.MessageSource
import app.test.LoginFragment
import ir.galsalix.app.GalsalixApp
import ir.galsalix.app.MainActivity
import ir.galsalix.app.R
import ir.galsalix.app.monitor.SmsReceiver
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.device.Device

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val server = MockWebServer()
    /**
     * Read on each use, because Robolectric gives each test a fresh application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GalsalixApp
    private lateinit var device: Device

    /** The server's answers by "METHOD path below api/v1/"; "409 {...}" sets the status; others get a 404. */
    private val answers = ConcurrentHashMap(mapOf(
        "GET payments/pending" to "[]", "GET payments/monitoring-log" to "[]", "GET deposit-patterns" to "[]", "GET health" to "{}",
        "GET bank-accounts" to "[]", "GET whitelist/candidates" to "[]", "GET sms-templates" to "[]",
        "GET payments/stats" to """{"sales":{"revenue":0,"totalOrders":0,"paidOrders":0},"autoConfirm":{"autonomousApproved":0,"manualApproved":0,"manualRejected":0,"needsReviewOpen":0}}""",
    ))
    /**
     * Every request is appended as a (key, body) pair in arrival order; a CopyOnWriteArrayList is
     * used because the dispatcher runs on the server's threads while the test reads the list.
     */
    private val sent = CopyOnWriteArrayList<Pair<String, String>>()

    @Before
    fun setUp() {
        // Set before launch, so the app's first requests already reach this dispatcher.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // For example, a GET to /api/v1/payments/pending becomes "GET payments/pending";
                // any query string stays part of the key.
                val key = request.method + " " + request.path!!.removePrefix("/api/v1/")
                // The body buffer is consumed by reading, so it is read once here and kept for
                // both the record and the template branch.
                val body = request.body.readUtf8().also { sent += key to it }
                // Applies only when a test has not scripted a POST answer; a scripted one, such as
                // the 409 in the template error test, takes precedence.
                if (key == "POST sms-templates" && !answers.containsKey(key)) {
                    // A new template is kept and listed from then on.
                    val created = JSONObject(body).put("id", "t1").toString()
                    answers["GET sms-templates"] = "[$created]"
                    return MockResponse().setBody(created)
                }
                // Keys that are not in the map fall back to a 404 with an empty JSON object.
                val answer = answers[key] ?: "404 {}"
                // "409 {\"detail\":\"duplicate\"}" gives code 409 and the body after the space,
                // and "204 " gives 204 with an empty body; "[]" has no numeric prefix, so it is
                // sent whole with 200.
                val code = answer.substringBefore(' ').toIntOrNull()
                return MockResponse().setResponseCode(code ?: 200).setBody(if (code == null) answer else answer.substringAfter(' '))
            }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Fetched through the current application's container on each use, so it follows the per-test
     * app.
     */
    private val store get() = app.container.preferences

    /** Opens the app signed in: the dashboard loads from the server. */
    private fun launch() {
        // Device.prepare receives the mock server's base URL before the activity is built.
        Device.prepare(app, server.url("/").toString(), null)
        // The token is written before the activity starts, so the app opens signed in rather than
        // on the login screen.
        store.prefs.edit().putString(store.keyAccessToken, "tok").apply()
        device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Lets the initial loads settle before the tests read any view.
        device.waitQuiet()
    }

    private val fragment get() = (device.activity as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    private fun tap(target: String) = device.run { tap(target); waitQuiet() }
    private fun answer(text: String) = device.run { dialog(text); waitQuiet() }
    /**
     * Fields are addressed by position: the first text goes to "#1", the second to "#2", and so
     * on.
     */
    private fun fill(vararg texts: String) = texts.forEachIndexed { i, text -> device.type("#${i + 1}", text) }
    /**
     * When inside is set, the id is looked up within that view, which separates rows that reuse
     * the same child id, such as R.id.status.
     */
    private fun view(id: Int, inside: Int = 0): TextView = (if (inside == 0) device.activity.window.decorView else device.activity.requireViewById<View>(inside)).requireViewById(id)
    private fun text(id: Int, inside: Int = 0) = view(id, inside).text.toString()
    /**
     * Also fails the test when the detail text is not visible.
     */
    private fun detail() = text(R.id.detailText).also { assertTrue("detail text hidden", view(R.id.detailText).isShown) }
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The bodies of all recorded requests with this key, parsed as JSON, in send order.
     */
    private fun posted(key: String) = sent.filter { it.first == key }.map { JSONObject(it.second) }

    @Test
    fun snapshotShowsPendingOrdersLogStatsAndStatus() {
        // Nine pending orders, with payable amounts 250,001 to 250,009 and a total of 250000 each.
        answers["GET payments/pending"] = (1..9).joinToString(",", "[", "]") {
            """{"order_id":"o$it","order_number":"A-$it","payable_amount":${250_000 + it},"total_amount":250000,"status":"pending","created_at":"2024-08-23T10:15:00Z"}"""
        }
        // A null verdict is interpolated as the JSON literal null, so the item carries
        // "verdict":null.
        fun item(verdict: String?, accepted: Boolean = true) = """{"signal_id":"s","accepted":$accepted,"verdict":${verdict?.let { "\"$it\"" }},"created_at":"2024-08-23T10:15:00Z"}"""
        // Beyond the first 30 entries two more approvals are not counted.
        answers["GET payments/monitoring-log"] = (listOf("""{"signal_id":"s","accepted":true,"verdict":"AUTO_APPROVED","amount":1500000.7,"order_number":"A-1","created_at":"2024-08-23T10:15:00Z"}""",
            item("NEEDS_REVIEW"), item("AUTO_APPROVED", false), item("duplicate"), item(null)) + List(25) { item("NEEDS_REVIEW") } + List(2) { item("AUTO_APPROVED") }).joinToString(",", "[", "]")
        answers["GET payments/stats"] = """{"sales":{"revenue":12500000,"totalOrders":7,"paidOrders":3},"autoConfirm":{"autonomousApproved":4,"manualApproved":2,"manualRejected":1,"needsReviewOpen":5}}"""
        launch()

        // The count is shown in Persian digits: nine orders give ۹.
        assertEquals(str(R.string.monitor_pending_count, "۹"), text(R.id.pendingCountText))
        val pending = text(R.id.pendingListText).lines()
        // Nine orders render as eight lines, so the list does not give every order its own line.
        assertEquals(8, pending.size)
        // Order A-1 shows its payable amount, 250,001, not its total of 250000.
        assertEquals("\uD83E\uDDFE A-1 \u2014 250,001 \u0631\u06CC\u0627\u0644 \u2014 \u06A9\u062F \u06CC\u06A9\u062A\u0627: ۰۰۱", pending[0])
        // Of the first 30 log items, the one accepted AUTO_APPROVED counts as automatic and the 26
        // NEEDS_REVIEW count as manual. The unaccepted approval, the duplicate and the null
        // verdict make the 3 rejected. The two approvals at positions 31 and 32 are left out.
        assertEquals(listOf("✅ ۱ خودکار", "⏳ ۲۶ دستی", "❌ ۳ رد"), listOf(R.id.approvedText, R.id.reviewText, R.id.rejectedText).map { text(it) })
        assertEquals(str(R.string.pending_approval_count, "۲۶"), text(R.id.pendingCountView))
        val rows = device.activity.requireViewById<ViewGroup>(R.id.logContainer).children.toList()
        // Log rows also stop at 30 of the 32 items.
        assertEquals(30, rows.size)
        // The amount 1500000.7 is shown as ۱,۵۰۰,۰۰۰, so the fraction is dropped.
        assertEquals(listOf("✓ تایید خودکار — ۱,۵۰۰,۰۰۰", "⏳ بررسی دستی", "✕ ارسال نشد", "• تکراری", "• ثبت شد"),
            rows.take(5).map { it.requireViewById<TextView>(R.id.badge).text.toString() + " " + it.requireViewById<TextView>(R.id.title).text })
        assertTrue(rows[0].requireViewById<TextView>(R.id.meta).text.startsWith("سفارش A-1  ·  "))

        // The figures come straight from payments/stats; manualDecisions shows 3, the sum of
        // manualApproved 2 and manualRejected 1.
        assertEquals(listOf("۱۲,۵۰۰,۰۰۰", "۴", "۳", "۵", "از ۷ سفارش، ۳ سفارش پرداخت شده است."),
            listOf(R.id.revenue, R.id.autoApproved, R.id.manualDecisions, R.id.needsReview, R.id.summary).map { text(it) })

        // Each row's status is found through the shared R.id.status id inside that row; the device
        // row is off because no registration ran in this test.
        assertEquals(listOf("فعال", "خاموش", "فعال"), listOf(R.id.rowServer, R.id.rowDevice, R.id.rowSms).map { text(R.id.status, it) })
        assertTrue(view(R.id.deviceRow).isShown && !view(R.id.smsRow).isShown)
        // The local queue is empty, so there is no last transaction and the queued count is ۰.
        assertEquals(listOf("آخرین تراکنش: —", "در صف ارسال: ۰"), listOf(text(R.id.lastTransactionView), text(R.id.queuedCountView)))
        // A server contact was recorded during launch, so the value is not the dash placeholder.
        assertFalse(text(R.id.lastServerContactView).endsWith("—"))
    }

    private fun candidate(identity: String, hits: Int, listed: Boolean = false) =
        """{"source_identity":"$identity","source_type":"sms","hits":$hits,"last_seen":null,"already_whitelisted":$listed}"""

    private fun rowTitles() = device.activity.requireViewById<ViewGroup>(R.id.whitelistRowsContainer).children.map { it.requireViewById<TextView>(R.id.titleText) }.toList()

    @Test
    fun whitelistRowsRemoveASourceAndAddACandidate() {
        // Account a1 has an enabled SMS sender and a disabled notification source; the inactive
        // account a2 has no sources.
        answers["GET bank-accounts"] = """[{"id":"a1","shop_id":"s","bank_name":"ملت","is_active":true,"sms_monitoring_enabled":true,"notification_monitoring_enabled":true,"sources":[
            {"id":"s1","merchant_bank_account_id":"a1","source_type":"sms_sender","sender_number":"+98700","is_enabled":true},
            {"id":"s2","merchant_bank_account_id":"a1","source_type":"notification_package","package_name":"com.bank","is_enabled":false}]},
            {"id":"a2","shop_id":"s","bank_name":"سامان","is_active":false,"sms_monitoring_enabled":true,"notification_monitoring_enabled":true}]"""
        // One number in four spellings, six more, and one already whitelisted.
        answers["GET whitelist/candidates"] = listOf(candidate("+989121234567", 3), candidate("00989121234567", 5), candidate("۰۹۱۲۱۲۳۴۵۶۷", 2),
            candidate("09350000000", 9), candidate("2001", 7), candidate("2002", 6), candidate("2003", 4), candidate("2004", 1), candidate("2005", 2),
            candidate("+98700", 50, true)).joinToString(",", "[", "]")
        // The deletion succeeds with 204 and an empty body.
        answers["DELETE bank-accounts/a1/sources/s1"] = "204 "
        answers["POST bank-accounts/a1/sources"] = """{"id":"s3","merchant_bank_account_id":"a1","source_type":"sms_sender","sender_number":"09350000000","is_enabled":true}"""
        launch()

        // The candidates follow by falling hit count, and only six are listed. The number's three
        // spellings show once, as 00989121234567, between the 6-hit and 4-hit rows. The
        // whitelisted +98700 is not offered, and 2004, with the fewest hits, is cut.
        assertEquals(listOf("ملت", "✅ +98700", "✅ com.bank", "سامان (غیرفعال)", "— هنوز سرشماره‌ای ثبت نشده —",
            "➕ 09350000000", "➕ 2001", "➕ 2002", "➕ 00989121234567", "➕ 2003", "➕ 2005"), rowTitles().map { it.text.toString() })
        val metas = device.activity.requireViewById<ViewGroup>(R.id.whitelistRowsContainer).children.map { it.requireViewById<TextView>(R.id.metaText) }
        // Only visible meta lines are taken, so rows with a hidden meta are skipped; the third
        // visible one is the top candidate's 9 hits.
        assertEquals(listOf("پیامک", "اعلان اپ بانک · غیرفعال", "۹ بار دیده شده"), metas.filter { it.isShown }.take(3).map { it.text.toString() }.toList())
        assertTrue(view(R.id.whitelistCandidatesTitle).isShown)
        assertFalse(view(R.id.whitelistNoticeText).isShown)

        // The title sits two levels below the row view that holds the remove button; index 1 is
        // the +98700 source.
        val removeFirst = (rowTitles()[1].parent.parent as View).requireViewById<View>(R.id.removeButton)
        assertTrue(shadowOf(removeFirst).checkedPerformClick())
        device.waitQuiet()
        assertTrue(sent.any { it.first == "DELETE bank-accounts/a1/sources/s1" })

        // Index 5 is the first candidate row, 09350000000; tapping it opens a dialog that is
        // confirmed with save.
        assertTrue(shadowOf(rowTitles()[5].parent.parent as View).checkedPerformClick())
        answer(str(R.string.save))
        assertEquals(str(R.string.settings_applied_changed_toast), toast())
        assertEquals("09350000000", posted("POST bank-accounts/a1/sources").single().getString("sender_number"))
    }

    @Test
    fun senderPickerChoosesTheMonitoredSenderAndAddsSenders() {
        // The created account has the id a9, which the source POST below is keyed to.
        answers["POST bank-accounts"] = """{"id":"a9","shop_id":"s","bank_name":"\u062D\u0633\u0627\u0628 \u0641\u0631\u0648\u0634\u06AF\u0627\u0647","is_active":true,"sms_monitoring_enabled":true,"notification_monitoring_enabled":true}"""
        answers["POST bank-accounts/a9/sources"] = """{"id":"s9","merchant_bank_account_id":"a9","source_type":"sms_sender","sender_number":"Bank","is_enabled":true}"""
        launch()
        // The inbox gets two messages from +98700 and one from Bank.
        listOf("+98700", "+98700", "Bank").forEach { device.inbox(it, "سلام") }
        // No sender has been chosen yet, so the filter shows its missing text.
        assertEquals(str(R.string.monitored_sender_filter_missing), text(R.id.monitoredSenderFilterText))

        tap("monitoredSenderFilterText")
        answer("+98700")
        assertEquals(str(R.string.monitored_sender_filter_ready, "+98700"), text(R.id.monitoredSenderFilterText))
        assertEquals("+98700", store.prefs.getString(store.monitoredSenderKey, null))

        // The shop has no bank account yet: one is created for the sender.
        tap("monitoredSenderFilterText")
        answer(str(R.string.sender_picker_add_sender))
        answer("Bank")
        // The new account's name is posted by the app itself; the test never types it.
        assertEquals("\u062D\u0633\u0627\u0628 \u0641\u0631\u0648\u0634\u06AF\u0627\u0647", posted("POST bank-accounts").single().getString("bank_name"))
        assertEquals("sms_sender" to "Bank", posted("POST bank-accounts/a9/sources").single().let { it.getString("source_type") to it.getString("sender_number") })

        tap("monitoredSenderFilterText")
        answer(str(R.string.sender_picker_add_bank))
        answer("بانک ملت")
        assertEquals(str(R.string.bank_added, "بانک ملت"), toast())
    }

    private val sms = "حساب ۱۱۲۲ بستانکار شد ۲,۳۰۰,۰۰۰ ریال"

    /** Templates → add → paste [text] and [sender] → run; then picks [amount] → save → [title] → save. */
    private fun learn(text: String, sender: String, amount: String?, title: String) {
        tap("hoshyarButton")
        answer(str(R.string.settings_template_add))
        fill(text, sender)
        answer(str(R.string.tos_accept))
        // Stops after the run step when no amount is given, as for a message with no numbers.
        amount ?: return
        answer(amount)
        answer(str(R.string.save_template))
        fill(title)
        answer(str(R.string.save))
    }

    @Test
    fun templateLearnedFromAPastedSmsIsUploadedAndReadsTheNextSms() {
        launch()
        // No amount keyword: the first number is preselected, the user picks the deposit.
        learn(sms, "۰۹۱۲۰۰۰۱۱۱۱", "۲,۳۰۰,۰۰۰ ریال", "حساب ۱۱۲۲")
        assertTrue(device.screenText().any { it.contains(str(R.string.account_review_test_ok)) })
        answer(str(R.string.save))

        val template = posted("POST sms-templates").single()
        // The sender is stored in Latin digits without its leading zero, so ۰۹۱۲۰۰۰۱۱۱۱ becomes
        // 9120001111, and example_amount is the double 2300000.0.
        assertEquals(listOf("حساب ۱۱۲۲", "9120001111", sms, 2_300_000.0),
            listOf("title", "sender_number", "example_text", "example_amount").map { template.get(it) })
        // Persian digits in the message appear as Latin digits in static_words and in the amount
        // tokens.
        assertEquals("""["حساب 1122 بستانکار شد","ریال","حساب"]""", template.getJSONArray("static_words").toString())
        assertEquals("""[{"before":"1122 بستانکار شد","after":"ریال"}]""", template.getJSONArray("amount_tokens").toString())
        assertEquals("✅ " + str(R.string.template_saved), toast())

        // A later message in the same layout with a different amount is expected to be parsed as
        // 450000 by the parser named sms_template.
        val tx = SmsReceiver.parse("+989120001111", "حساب ۱۱۲۲ بستانکار شد ۴۵۰,۰۰۰ ریال", 0L, MessageSource.SMS)
        assertEquals(450_000L to "sms_template", tx?.amount to tx?.parserName)
    }

    @Test
    fun templateErrorsReachTheUserAndATemplateIsDeleted() {
        answers["GET sms-templates"] = """[{"id":"t1","title":"ملت","static_words":["مبلغ","ریال"]}]"""
        answers["POST sms-templates"] = """409 {"detail":"duplicate"}"""
        answers["DELETE sms-templates/t1"] = "204 "
        launch()
        // The three attempts here: a text without numbers stops with a toast, the title " x " is
        // rejected as too short, and a valid title reaches the server, whose 409 duplicate detail
        // becomes an error toast.
        learn("سلام، پیامک بدون عدد", "", null, "")
        assertEquals(str(R.string.template_no_amount_found), toast())
        learn(sms, "", "۲,۳۰۰,۰۰۰ ریال", " x ")
        assertEquals(str(R.string.account_review_err_short), toast())
        learn(sms, "", "۲,۳۰۰,۰۰۰ ریال", "ملت")
        answer(str(R.string.save))
        assertEquals("❌ این الگو از قبل ثبت شده است", toast())

        tap("hoshyarButton")
        // The stored template is picked by its full two-line label and then deleted.
        answer("🏦 ملت\n   " + str(R.string.settings_template_line, str(R.string.settings_template_sender_any), 2))
        answer(str(R.string.delete))
        assertEquals(str(R.string.template_deleted), toast())
        assertTrue(sent.any { it.first == "DELETE sms-templates/t1" })
    }

    @Test
    fun depositPatternsAddAndRemove() {
        answers["GET deposit-patterns"] = """[{"id":"p1","bank_name":"ملت","sender_number":"+98700","amount":1000000}]"""
        answers["POST deposit-patterns"] = """409 {"detail":"duplicate"}"""
        answers["DELETE deposit-patterns/p1"] = "204 "
        launch()
        tap("catalogButton")
        answer(str(R.string.deposit_pattern_add))
        fill("ملت", "", "۱,۰۰۰,۰۰۰")
        answer(str(R.string.save))
        // The amount typed in Persian digits is posted as the number 1000000.
        assertEquals(1_000_000.0, posted("POST deposit-patterns").single().getDouble("amount"), 0.0)
        // Here the 409 is shown as detail text rather than as a toast.
        assertEquals("\u0627\u06CC\u0646 \u0627\u0644\u06AF\u0648 \u0627\u0632 \u0642\u0628\u0644 \u062B\u0628\u062A \u0634\u062F\u0647 \u0627\u0633\u062A", detail())

        // The existing pattern is listed as bank · sender · amount, with Latin digits and commas.
        fun remove() { tap("catalogButton"); answer("ملت · +98700 · 1,000,000"); answer(str(R.string.delete)) }
        remove()
        assertEquals(str(R.string.pattern_deleted), toast())
        assertTrue(sent.any { it.first == "DELETE deposit-patterns/p1" })
        // The same deletion now gets a 500, and the error text includes the "Server Error" reason
        // phrase that MockWebServer sends.
        answers["DELETE deposit-patterns/p1"] = "500 "
        remove()
        assertEquals("حذف ناموفق بود (Server Error)", detail())
    }

    @Test
    fun darkThemeIsStoredAndApplied() {
        launch()
        tap("brandingButton")
        answer(str(R.string.settings_theme_dark))
        // The night mode is a static setting shared across tests, so the finally block resets it
        // even when an assertion fails.
        try {
            assertEquals("dark", app.getSharedPreferences("ui_prefs", 0).getString("theme_mode", null))
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    @Test
    fun backupExportThenImportUploadsEachTemplate() {
        val templates = """[{"id":"t1","title":"ملت","sender_number":"9120001111","example_text":"مبلغ 5 ریال","example_amount":5.0,"static_words":["مبلغ","ریال"],"amount_tokens":[{"before":"مبلغ","after":"ریال"}],"is_enabled":true},
            {"id":"t2","title":"سامان","static_words":["واریز","ریال"]}]"""
        answers["GET sms-templates"] = templates
        answers["POST sms-templates"] = """{"id":"t3","title":"x"}"""
        launch()
        tap("toggleLabel")
        tap("accountRow")
        answer(str(R.string.settings_backup_export))
        // The export's file path comes back as the toast text, and the file holds the server's
        // template list unchanged.
        assertEquals(JSONArray(templates).toString(), JSONArray(File(toast()).readText()).toString())

        tap("accountRow")
        answer(str(R.string.settings_backup_import))
        // Import posts one template per entry, in file order.
        val uploaded = posted("POST sms-templates")
        assertEquals(listOf("ملت", "سامان"), uploaded.map { it.getString("title") })
        val first = JSONArray(templates).getJSONObject(0).apply { remove("id") }
        // Every field of the first template except id is posted with the same value.
        assertEquals(first.toString(), JSONObject(first.keys().asSequence().associateWith { uploaded[0].get(it) }).toString())
        assertEquals("الگوهای واردشده: 2", detail())
    }

    @Test
    fun registeringTheDeviceTurnsItsRowOn() {
        answers["POST devices/register"] = """{"device_id":"dev-1","challenge":"abc"}"""
        answers["POST devices/confirm"] = """{"status":"confirmed"}"""
        launch()
        assertEquals("خاموش", text(R.id.status, R.id.rowDevice))
        // Tapping profileButton runs the register and confirm calls scripted above.
        tap("profileButton")
        assertEquals("فعال", text(R.id.status, R.id.rowDevice))
        // Once the device is registered, its row is hidden.
        assertFalse(view(R.id.deviceRow).isShown)
        assertEquals("این دستگاه ثبت شد.", detail())
    }

    @Test
    fun signingOutClearsTheSessionAndShowsTheLoginScreen() {
        // Each sign-out route starts from a fresh launch: the deactivate button directly, and
        // logout after its confirmation.
        for (signOut in listOf({ tap("deactivateButton") }, { tap("logoutButton"); answer(str(R.string.logout_confirm)) })) {
            launch()
            signOut()
            assertNull(store.prefs.getString(store.keyAccessToken, null))
            assertTrue(fragment is LoginFragment)
        }
    }

    @Test
    fun selfTestReplacesThePlaceholder() {
        launch()
        // The result comes back through the main looper, which runs only once the test lets it
        // (checkedPerformClick would run it right after the click).
        assertTrue(view(R.id.scheduleButton).run { isShown && isEnabled && performClick() })
        assertEquals("…", text(R.id.summaryText))
        device.waitQuiet()
        assertEquals("سرور: در دسترس ✓ · در صف: ۰ · الگوها: ۰", text(R.id.summaryText))
    }

    @Test
    fun pastedSmsIsSentAsAManualTest() {
        // The server's verdict for the single manual signal.
        answers["POST payments/signals"] = """{"results":[{"signal_id":"s1","accepted":true,"verdict":"AUTO_APPROVED","created_at":"2026-12-16T10:00:01Z"}]}"""
        launch()
        tap("toggleLabel")
        tap("supportRow")
        fill("بانک ملت\nواریز مبلغ ۲,۵۰۰,۰۰۰ ریال\nشماره پیگیری ۷۷۱۲۰۴")
        answer(str(R.string.tos_accept))
        val signal = posted("POST payments/signals").single().getJSONArray("signals").getJSONObject(0)
        // The pasted text is sent with the source identity manual-test, and its Persian-digit
        // amount is read as 2500000.
        assertEquals("manual-test" to 2_500_000L, signal.getString("source_identity") to signal.getLong("amount"))
        assertTrue(detail().contains("📥 manual-test"))
    }

    @Test
    fun teamAndBusinessRowsOpenTheShopPanel() {
        launch()
        for (row in listOf("teamRow", "businessRow")) {
            tap("toggleLabel")
            tap(row)
            // Both rows load the server's /panel page in a WebView, and pressing back must return
            // to the account screen.
            assertEquals(server.url("/panel").toString(), shadowOf(fragment!!.requireView() as WebView).lastLoadedUrl)
            (device.activity as AppCompatActivity).onBackPressedDispatcher.onBackPressed()
            device.waitQuiet()
            assertTrue(fragment is AccountFragment)
        }
    }

    @Test
    fun notificationAccessOpensTheListenerSettings() {
        launch()
        tap("notificationsButton")
        // Only the action of the started intent is checked.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }
}
