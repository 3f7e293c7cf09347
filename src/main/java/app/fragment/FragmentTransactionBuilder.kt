/*
 * Wraps one fragment transaction whose replacements target the main screen's `fragmentContainer`.
 * Set `addToBackStack` and `name` before `commitInternal`, which reads them once and commits.
 */
package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ir.galsalix.app.R

/** A fragment transaction on the main screen's container. */
class FragmentTransactionBuilder(fragmentManager: FragmentManager) {
    private val transaction = fragmentManager.beginTransaction()

    val allowAddToBackStack: Boolean
        get() = transaction.isAddToBackStackAllowed

    var addToBackStack = false

    var name: String? = null

    fun replace(fragment: Fragment) {
        transaction.replace(R.id.fragmentContainer, fragment)
    }

    /**
     * Returns the commit's back-stack id, which is negative when not added to the back stack.
     */
    fun commitInternal(allowStateLoss: Boolean): Int {
        if (addToBackStack) transaction.addToBackStack(name)
        return if (allowStateLoss) transaction.commitAllowingStateLoss() else transaction.commit()
    }
}
