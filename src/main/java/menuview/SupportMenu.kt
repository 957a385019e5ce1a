package menuview

import android.view.Menu

/** The caller's menu, handed in with its action mode. */
interface SupportMenu : Menu
