package app.fragment

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** The activity a fragment is attached to, as the host that starts other screens for it. */
class FragmentActivityHost(private val activity: FragmentActivity) {
    fun startActivityFromFragment(fragment: Fragment, intent: Intent, requestCode: Int) = activity.startActivity(intent)
}
