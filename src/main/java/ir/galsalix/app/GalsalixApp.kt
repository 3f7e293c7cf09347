/*
 * At startup, creates the container, installs the crash handler and applies the theme saved in
 * `ui_prefs`. The container is created first, since anything later, including the crash handler,
 * may reach it.
 */
package ir.galsalix.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import app.container.AppContainer
import app.sms.CrashHandler
import app.theme.ThemeMode

/** Creates the app's container, records crashes and applies the saved theme. */
class GalsalixApp : Application(), Configuration.Provider {
    /**
     * Set only in `onCreate`; reading it earlier throws.
     */
    lateinit var container: AppContainer

    /** WorkManager starts on first use with this configuration. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // The crash handler is given the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()))
        val saved = getSharedPreferences("ui_prefs", MODE_PRIVATE).getString("theme_mode", "system")
        AppCompatDelegate.setDefaultNightMode(
            when (ThemeMode.entries.find { it.key == saved }) {
                ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }
}
