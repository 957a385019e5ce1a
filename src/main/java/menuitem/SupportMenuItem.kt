package menuitem

import android.view.MenuItem

/** The caller's menu item, handed in with its action mode. */
interface SupportMenuItem : MenuItem
