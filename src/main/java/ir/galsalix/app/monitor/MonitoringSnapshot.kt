package ir.galsalix.app.monitor

import ir.galsalix.app.data.model.MonitoringLogItem
import ir.galsalix.app.data.model.PendingDeposit

/** The server's pending orders and monitoring log; error is set when they could not be loaded. */
data class MonitoringSnapshot(val pending: List<PendingDeposit>, val log: List<MonitoringLogItem>, val error: String?)
