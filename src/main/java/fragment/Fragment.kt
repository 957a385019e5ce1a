/*
 * who is a fresh random UUID per instance and appears in toString; the child manager, with its own
 * store, is made only on first access.
 */
package fragment

import java.util.UUID

open class Fragment {
    @JvmField
    val who: String = UUID.randomUUID().toString()

    @JvmField
    var added = false

    @JvmField
    var retainInstance = false

    val childFragmentManager: FragmentManager by lazy { FragmentManager() }

    override fun toString(): String = javaClass.simpleName + "{" + who + "}"
}
