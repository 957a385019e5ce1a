package menuview

import android.content.Context
import android.view.MenuItem
import menuitem.SupportMenuItem

/** A framework MenuItem that forwards every call to the support item it wraps. */
class MenuItemWrapper(@JvmField val context: Context?, @JvmField val wrappedItem: SupportMenuItem) : MenuItem by wrappedItem
