package locator

import app.container.AppContainer

/** Set by AppContainer once its clients are built. */
object ContainerLocator {
    lateinit var provider: () -> AppContainer
}
