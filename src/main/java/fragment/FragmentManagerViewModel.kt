/*
 * A HashSet keeps a fragment at most once; removing one that is absent does nothing.
 */
package fragment

/** Fragments kept across configuration changes. */
class FragmentManagerViewModel {
    @JvmField
    val retainedFragments = HashSet<Fragment>()

    fun removeRetainedFragment(fragment: Fragment) {
        retainedFragments.remove(fragment)
    }
}
