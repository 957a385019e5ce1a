package menuview

import android.content.Context
import android.view.Menu

/** A framework Menu that forwards every call to the support menu it wraps. */
class MenuWrapper(@JvmField val context: Context?, @JvmField val wrappedMenu: SupportMenu) : Menu by wrappedMenu
