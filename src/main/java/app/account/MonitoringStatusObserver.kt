/*
 * Connects the view model's monitoring status to showStatus by collecting it through a kind-0
 * WhitelistCollector.
 */
package app.account

/** Feeds the monitoring status into the fragment. */
class MonitoringStatusObserver(
    private val fragment: AccountFragment,
) {
    suspend fun observe() {
        // collect suspends the caller while status values arrive.
        fragment.viewModel.monitoringStatus.collect(WhitelistCollector(fragment, 0))
    }
}
