package ir.galsalix.app.monitor

/** The server's payment figures for the stats card. */
data class PaymentStats(val sales: Sales, val autoConfirm: AutoConfirm) {
    data class Sales(val revenue: Double, val totalOrders: Int, val paidOrders: Int)

    data class AutoConfirm(val autonomousApproved: Int, val manualApproved: Int, val manualRejected: Int, val needsReviewOpen: Int)
}
