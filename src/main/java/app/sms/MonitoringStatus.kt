package app.sms

/** Which sources work right now, for the dashboard's rows and summary lines. */
data class MonitoringStatus(
    val monitoringEnabled: Boolean,
    val smsEnabled: Boolean,
    val notificationsEnabled: Boolean,
    val serverConnected: Boolean,
    val deviceVerified: Boolean,
    val lastTransactionText: CharSequence,
    val lastServerContactText: CharSequence,
    val queuedCountText: CharSequence,
)
