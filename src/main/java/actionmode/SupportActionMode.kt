/*
 * Every method mirrors one of the framework ActionMode's, with the same parameters and results, so
 * a wrapper can pass calls on one to one without converting anything.
 */
package actionmode

import android.view.Menu
import android.view.MenuInflater
import android.view.View

/** The caller's action mode, handed in; SupportActionModeWrapper shows it as a framework one. */
interface SupportActionMode {
    fun setTitle(title: CharSequence?)

    fun setTitle(resId: Int)

    fun setSubtitle(subtitle: CharSequence?)

    fun setSubtitle(resId: Int)

    fun setCustomView(view: View?)

    fun invalidate()

    fun finish()

    fun getMenu(): Menu

    fun getTitle(): CharSequence?

    fun getSubtitle(): CharSequence?

    fun getCustomView(): View?

    fun getMenuInflater(): MenuInflater
}
