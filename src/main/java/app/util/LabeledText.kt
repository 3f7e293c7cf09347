package app.util

import app.theme.ThemeMode

/** A theme choice with its label. */
data class LabeledText(val mode: ThemeMode, val label: String)
