package app.account

import androidx.lifecycle.ViewModel
import app.container.AppContainer

/** The dashboard's state and actions, over the app's container. */
class DashboardViewModel(val appContainer: AppContainer) : ViewModel()
