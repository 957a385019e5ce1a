/*
 * Holds the fragment that a store activates and deactivates through it.
 */
package fragment

class FragmentStateManager(@JvmField val fragment: Fragment)
