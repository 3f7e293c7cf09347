package app.tasks

import android.widget.Toast
import app.account.AccountFragment
import ir.galsalix.app.R

/** Tells the user on the main thread that the template was saved; [kind] is the caller's action code. */
class TemplateSavedRunnable(private val kind: Int, private val fragment: AccountFragment) : Runnable {
    override fun run() {
        val context = fragment.context ?: return
        Toast.makeText(context, "✅ " + context.getString(R.string.template_saved), Toast.LENGTH_SHORT).show()
    }
}
