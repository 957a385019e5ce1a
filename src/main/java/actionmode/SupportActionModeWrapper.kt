/*
 * Each override hands its arguments straight to wrappedMode and returns that mode's result. The
 * title, subtitle, custom view and menu the framework reads are therefore always the wrapped
 * mode's own. The wrapper holds nothing beyond its two constructor fields.
 */
package actionmode

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View

/** A framework ActionMode that forwards every call to the support mode it wraps. */
class SupportActionModeWrapper(@JvmField val context: Context?, @JvmField val wrappedMode: SupportActionMode) : ActionMode() {
    override fun setTitle(title: CharSequence?) = wrappedMode.setTitle(title)

    override fun setTitle(resId: Int) = wrappedMode.setTitle(resId)

    override fun setSubtitle(subtitle: CharSequence?) = wrappedMode.setSubtitle(subtitle)

    override fun setSubtitle(resId: Int) = wrappedMode.setSubtitle(resId)

    override fun setCustomView(view: View?) = wrappedMode.setCustomView(view)

    override fun invalidate() = wrappedMode.invalidate()

    override fun finish() = wrappedMode.finish()

    /**
     * The menu comes back as the wrapped mode's own Menu and is not wrapped again here.
     */
    override fun getMenu(): Menu = wrappedMode.getMenu()

    override fun getTitle(): CharSequence? = wrappedMode.getTitle()

    override fun getSubtitle(): CharSequence? = wrappedMode.getSubtitle()

    override fun getCustomView(): View? = wrappedMode.getCustomView()

    override fun getMenuInflater(): MenuInflater = wrappedMode.getMenuInflater()
}
