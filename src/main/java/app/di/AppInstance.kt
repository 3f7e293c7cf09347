/*
 * Reaches the app's container from any context. The result is null when the application object is
 * not a GalsalixApp.
 */
package app.di

import android.content.Context
import app.container.AppContainer
import ir.galsalix.app.GalsalixApp

/** The running app's container. */
object AppInstance {
    fun container(context: Context): AppContainer? = (context.applicationContext as? GalsalixApp)?.container
}
