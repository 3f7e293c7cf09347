package errors

import android.widget.Toast
import app.account.AccountFragment

/** Tells the user on the main thread why saving failed; [kind] is the caller's action code. */
class ErrorRunnable(private val error: Throwable, private val kind: Int, private val fragment: AccountFragment) : Runnable {
    override fun run() {
        val context = fragment.context ?: return
        Toast.makeText(context, "❌ " + (error.message ?: error.javaClass.simpleName), Toast.LENGTH_LONG).show()
    }
}
