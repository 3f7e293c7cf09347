package app.logging

import android.content.Context
import app.sms.CaptureRecord
import app.sms.TextFormatter
import java.io.File

/** The capture log: one line per message the app looked at (TextFormatter kind 0), in the files dir. */
object CaptureLogger {
    private fun file(context: Context) = File(context.filesDir, "capture_log.txt")

    fun log(context: Context, sourceType: String, sender: String, parsed: Boolean, detail: String) {
        val line = TextFormatter(0)(CaptureRecord(System.currentTimeMillis(), sourceType, sender, parsed, detail))
        file(context).appendText("$line\n")
    }

    /** The logged records, newest first. */
    fun records(context: Context): List<CaptureRecord> {
        val file = file(context)
        if (!file.exists()) return emptyList()
        return file.readLines().filter { it.isNotEmpty() }.map { line ->
            val f = line.split("\u0002")
            CaptureRecord(f[0].toLong(), f[1], f[2], f[3].toBoolean(), f[4])
        }.reversed()
    }
}
