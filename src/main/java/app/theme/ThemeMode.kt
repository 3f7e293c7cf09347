package app.theme

/** The app's theme choices, stored under their key in ui_prefs/theme_mode. */
enum class ThemeMode(val key: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
}
