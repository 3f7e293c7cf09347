/*
 * Holds the dashboard's state as state flows that the fragment collects. refresh fills them from
 * the server's endpoints, and status() fills them from phone permissions and saved preferences.
 * refresh and evaluateAccess each launch on the IO dispatcher in viewModelScope, and the sender
 * actions end by calling refresh so the lists show the change. refresh writes server reachability
 * and the last contact time to preferences, and status() reads them back, so the status flow
 * follows the last refresh's outcome. uiState is derived from monitoringStatus alone.
 */
package app.account

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.container.AppContainer
import app.logging.CaptureLogger
import app.persian.PersianFormatter
import app.sms.AddBankSourceAction
import app.sms.CaptureRecord
import app.sms.CreateAccountAction
import app.sms.MonitoringStatus
import app.sms.MonitoringStatusProvider
import app.sms.TemplateRepository
import app.sync.TransactionSync
import ir.galsalix.app.data.model.BankAccount
import ir.galsalix.app.data.model.MonitoringLogItem
import ir.galsalix.app.monitor.DepositPatternsSnapshot
import ir.galsalix.app.monitor.InboxSyncWorker
import ir.galsalix.app.monitor.MonitoringSnapshot
import ir.galsalix.app.monitor.PaymentStats
import ir.galsalix.app.monitor.WhitelistSnapshot
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The dashboard's state, loaded from the server and the phone, and the actions it runs. */
class DashboardViewModel(val appContainer: AppContainer) : ViewModel() {
    private val api = appContainer.apiService
    private val store = appContainer.preferences
    /**
     * Declared before smsTemplates, which reads its cache at construction; Kotlin runs property
     * initializers in declaration order.
     */
    val templates = TemplateRepository(api, store)

    val monitoringStatus = MutableStateFlow(MonitoringStatus(false, false, false, false, false, "", "", ""))
    /**
     * Keeps only the sources whose flag is true. With SMS allowed, no notification listener, the
     * server reached and no device id, activeSources is {PAYMENTS, SMS, SERVER}.
     */
    val uiState = monitoringStatus.map { status ->
        DashboardUiState(
            mapOf(
                SourceKind.PAYMENTS to status.monitoringEnabled,
                SourceKind.SMS to status.smsEnabled,
                SourceKind.NOTIF to status.notificationsEnabled,
                SourceKind.SERVER to status.serverConnected,
                SourceKind.DEVICE to status.deviceVerified,
            ).filterValues { it }.keys,
        )
    }
    val monitoredSenderPhone = MutableStateFlow(store.prefs.getString(store.monitoredSenderKey, null))
    val snapshot = MutableStateFlow<MonitoringSnapshot?>(null)
    val depositPatterns = MutableStateFlow<DepositPatternsSnapshot?>(null)
    val detailText = MutableStateFlow<String?>(null)
    val paymentStats = MutableStateFlow<PaymentStats?>(null)
    val refreshing = MutableStateFlow(false)
    val whitelist = MutableStateFlow<WhitelistSnapshot?>(null)
    val pendingApprovals = MutableStateFlow<List<MonitoringLogItem>>(emptyList())
    val captureLog = MutableStateFlow<List<CaptureRecord>>(emptyList())
    val smsTemplates = MutableStateFlow(templates.cachedTemplates())
    val selfTest = MutableStateFlow<String?>(null)
    val signedOut = MutableStateFlow(false)

    var dashboardVisible = false

    /** Reloads everything from the server; a user's refresh first sends the queued transactions. */
    fun refresh(userInitiated: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // Each launch sets and clears this flag on its own, so with two refreshes running, the
            // first to finish clears it.
            refreshing.value = true
            // Runs before the reads, so whatever it sends is on the server before the lists are
            // fetched.
            if (userInitiated) TransactionSync.syncCachedTransactions(appContainer.context)
            try {
                // The calls run one after another. The first one that throws skips the rest, and
                // the flows not yet reached keep their earlier values.
                val log = api.monitoringLog()
                snapshot.value = MonitoringSnapshot(api.pendingDeposits(), log, null)
                // Waiting approvals are log items that are both accepted and marked NEEDS_REVIEW;
                // an item missing either condition is left out.
                pendingApprovals.value = log.filter { it.accepted && it.verdict == "NEEDS_REVIEW" }
                paymentStats.value = api.paymentStats()
                depositPatterns.value = DepositPatternsSnapshot(api.depositPatterns())
                val accounts = api.bankAccounts()
                whitelist.value = WhitelistSnapshot(accounts, api.whitelistCandidates(), if (accounts.isEmpty()) "هنوز حساب بانکی ثبت نشده است؛ یک سرشماره اضافه کنید." else null)
                smsTemplates.value = templates.refreshTemplates(force = true)
                // Written only after every call succeeded; status() reads these keys for the
                // server row and its last-contact text.
                store.prefs.edit().putBoolean(store.serverConnectedKey, true).putLong(store.lastServerContactKey, System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                // On any failure the snapshot shows empty lists with the error message, or the
                // exception's class name when it has no message, and the server is marked
                // unreachable.
                snapshot.value = MonitoringSnapshot(emptyList(), emptyList(), "خطا در دریافت از سرور: " + (e.message ?: e.javaClass.simpleName))
                store.prefs.edit().putBoolean(store.serverConnectedKey, false).apply()
            }
            // These lines run after both outcomes, so the capture log and status update even when
            // the server is down.
            captureLog.value = CaptureLogger.records(appContainer.context)
            monitoringStatus.value = status()
            refreshing.value = false
        }
    }

    /**
     * Re-reads which sources work and, with SMS access, scans the inbox; when the user opened the
     * screen, reloads from the server too.
     */
    fun evaluateAccess(userInitiated: Boolean) {
        // Status is read on the IO dispatcher, separately from the refresh launched below, so the
        // two run concurrently.
        viewModelScope.launch(Dispatchers.IO) {
            monitoringStatus.value = status()
            if (monitoringStatus.value.smsEnabled) {
                // Unique work with KEEP leaves an already enqueued or running inbox_sync alone, so
                // repeated calls do not stack inbox scans.
                WorkManager.getInstance(appContainer.context).enqueueUniqueWork("inbox_sync", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(InboxSyncWorker::class.java))
            }
        }
        if (userInitiated) refresh(userInitiated)
    }

    private suspend fun status(): MonitoringStatus {
        val context = appContainer.context
        // SMS counts as working when RECEIVE_SMS is granted, and notifications count when this
        // package is an enabled notification listener.
        val sms = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        val notifications = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
        // A stored 0 means no contact yet and is shown as a dash; any positive time is formatted.
        val lastContact = store.prefs.getLong(store.lastServerContactKey, 0L).takeIf { it > 0 }
        return MonitoringStatus(
            monitoringEnabled = sms || notifications,
            smsEnabled = sms,
            notificationsEnabled = notifications,
            serverConnected = store.prefs.getBoolean(store.serverConnectedKey, false),
            deviceVerified = store.prefs.getString(store.deviceIdKey, null) != null,
            lastTransactionText = "آخرین تراکنش: " + (MonitoringStatusProvider(appContainer.transactionQueue).getLastTransactionTime()?.let(::time) ?: "—"),
            lastServerContactText = "آخرین تماس با سرور: " + (lastContact?.let(::time) ?: "—"),
            queuedCountText = "در صف ارسال: " + PersianFormatter.toPersianDigits(appContainer.transactionQueue.pending().size.toString()),
        )
    }

    /**
     * Turns epoch milliseconds into an ISO-8601 instant string, which the formatter renders as a
     * Jalali date and time.
     */
    private fun time(atMs: Long) = PersianFormatter.formatJalaliDateTime(Instant.ofEpochMilli(atMs).toString())

    fun saveSender(sender: String?) {
        // Saving null removes the key, so the next start also reads null.
        store.prefs.edit().putString(store.monitoredSenderKey, sender).apply()
        monitoredSenderPhone.value = sender
    }

    fun addSender(sender: String, viaNotification: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            addSource(null, sender, viaNotification)
            refresh(false)
        }
    }

    /** Adds a source to the given account, else to the shop's first one, creating it when the shop has none. */
    suspend fun addSource(accountId: String?, value: String, viaNotification: Boolean) {
        // Any exception from listing, creating or adding, including a failed cast, is shown in
        // detailText instead of thrown, so callers go on to refresh.
        try {
            val accounts = api.bankAccounts()
            // Lookup order: the given id, then the first account, then a newly created one cast to
            // BankAccount.
            val account = accounts.find { it.id == accountId } ?: accounts.firstOrNull() ?: CreateAccountAction(this)() as BankAccount
            AddBankSourceAction(this, account, viaNotification, value)()
        } catch (e: Exception) {
            detailText.value = "خطا در افزودن سرشماره: " + (e.message ?: e.javaClass.simpleName)
        }
    }

    fun logout() {
        signedOut.value = true
    }

    /**
     * Builds a DashboardViewModel for any requested class; a null container fails with a
     * NullPointerException when the view model is created.
     */
    class Factory(private val container: AppContainer?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DashboardViewModel(container!!) as T
    }
}

/** The sources the dashboard's rows show as working. */
data class DashboardUiState(val activeSources: Set<SourceKind>)
