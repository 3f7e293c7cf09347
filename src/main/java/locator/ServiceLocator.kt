package locator

import app.container.AppContainer

/** Set by AppContainer as soon as it starts being built. */
object ServiceLocator {
    lateinit var provider: () -> AppContainer
}
