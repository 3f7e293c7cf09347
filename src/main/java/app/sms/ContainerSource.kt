package app.sms

import app.container.AppContainer
import locator.ContainerLocator

/** What LazyProvider's other kinds serve: the app's container. */
object ContainerSource {
    @JvmField
    val factory: () -> AppContainer = { ContainerLocator.provider() }
}
