// Stands for androidx.appcompat.view.SupportActionModeWrapper, whose wrapped mode (mWrappedObject) is
// package-private: b is that mode.
package k

import android.content.Context
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.SupportActionModeWrapper

class f_2(context: Context, @JvmField val b: ActionMode?) : SupportActionModeWrapper(context, b)
