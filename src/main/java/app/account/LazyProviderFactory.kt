package app.account

import app.auth.LoginViewModelFactory
import app.di.AppInstance

/**
 * Builds a view-model factory on demand. Action 0 gives the dashboard's factory; any other value
 * gives the login factory.
 */
class LazyProviderFactory(val fragment: AccountFragment, val action: Int) : Function0<Any> {
    override fun invoke(): Any {
        when (action) {
            0 -> {
                val container = AppInstance.container(fragment.requireContext())
                return DashboardViewModel.Factory(container)
            }
            else -> {
                val container = AppInstance.container(fragment.requireContext())
                return LoginViewModelFactory(container)
            }
        }
    }
}
