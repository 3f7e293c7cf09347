// Stands for androidx.appcompat.view.SupportActionModeWrapper, whose wrapped mode (mWrappedObject) is
// package-private: wrappedMode is that mode.
package stubs.lib

import android.content.Context
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.SupportActionModeWrapper

class ActionModeWrapper(context: Context, @JvmField val wrappedMode: ActionMode?) : SupportActionModeWrapper(context, wrappedMode)
