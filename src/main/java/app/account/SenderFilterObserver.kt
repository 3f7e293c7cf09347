/*
 * Connects the view model's monitored sender phone to the filter label by collecting it through a
 * kind-0 MonitoringCollector.
 */
package app.account

/** Feeds the monitored sender filter into the fragment. */
class SenderFilterObserver(
    private val fragment: AccountFragment,
) {
    suspend fun observe() {
        // collect suspends the caller while values keep arriving.
        fragment.viewModel.monitoredSenderPhone.collect(MonitoringCollector(fragment, 0))
    }
}
