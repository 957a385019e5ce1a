/*
 * Robolectric tests of the fragment store owned by a FragmentManager and of a SecureStorageCipher
 * built from a context and an ActionMode.Callback. The store cases cover adding, activation,
 * lookup, deactivation and saved state. The callback receives framework wrappers around support
 * objects, which recording builds as reflective proxies that log each call, so the test sees what
 * reached them through the wrappers.
 */
package secure.storage

import actionmode.SupportActionMode
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import fragment.Fragment
import fragment.FragmentManager
import fragment.FragmentManagerViewModel
import fragment.FragmentStateManager
import java.lang.reflect.Proxy
import menuitem.SupportMenuItem
import menuview.SupportMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FragmentActionModeTest {
    @Test
    fun fragmentStoreTracksAddedActiveAndSavedFragments() {
        val store = FragmentManager().fragmentStore
        val first = Fragment()
        val second = Fragment()
        store.addFragment(first)
        store.addFragment(second)
        // getFragments keeps the order of adding, and adding marks the fragment as added.
        assertEquals(listOf(first, second), store.getFragments())
        assertTrue(first.added)
        val twice = assertThrows(IllegalStateException::class.java) { store.addFragment(first) }
        // The message ends with toString, which is the simple class name followed by who in
        // braces.
        assertEquals("Fragment already added: $first", twice.message)

        val firstManager = FragmentStateManager(first)
        val secondManager = FragmentStateManager(second)
        store.makeActive(firstManager)
        store.makeActive(secondManager)
        // A second state manager for an already active fragment does not replace the first, as the
        // set of active managers shows.
        store.makeActive(FragmentStateManager(first))
        val child = Fragment()
        first.childFragmentManager.fragmentStore.makeActive(FragmentStateManager(child))
        assertSame(first, store.findActiveFragment(first.who))
        // findFragmentByWho also searches child managers, while findActiveFragment sees only this
        // store's own active fragments.
        assertSame(child, store.findFragmentByWho(child.who))
        assertNull(store.findActiveFragment(child.who))
        assertEquals(setOf(firstManager, secondManager), store.getActiveFragmentStateManagers().toSet())

        val viewModel = store.cipherKey as FragmentManagerViewModel
        viewModel.retainedFragments += listOf(first, second)
        second.retainInstance = true
        store.makeInactive(secondManager)
        store.makeInactive(firstManager)
        assertEquals(listOf<Fragment?>(null, null), store.getActiveFragments())
        // Inactive slots stay as nulls. second, which retains its instance, is dropped from the
        // retained set, while first stays.
        assertEquals(setOf(first), viewModel.retainedFragments)

        val saved = Bundle()
        val newer = Bundle()
        assertNull(store.setSavedState(first.who, saved))
        // setSavedState returns the bundle it replaces for that who; passing null clears the
        // entry.
        assertSame(saved, store.setSavedState(first.who, newer))
        assertSame(newer, store.setSavedState(first.who, null))
        assertNull(store.setSavedState(first.who, null))
    }

    /** A support type whose calls are recorded as "name args"; a call gives itself back where it may. */
    private fun <T> recording(type: Class<T>, calls: MutableList<String>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                else -> {
                    // Methods without arguments get null args and are recorded as name null.
                    calls += method.name + " " + args?.joinToString()
                    // Returning the proxy lets chained MenuItem setters such as setTitle work;
                    // results of other types come back null.
                    if (method.returnType.isInstance(proxy)) proxy else null
                }
            }
        })

    @Test
    fun actionModeCallbackSeesForwardingWrappers() {
        val calls = ArrayList<String>()
        val modes = ArrayList<ActionMode>()
        val menus = ArrayList<Menu>()
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                modes += mode
                menus += menu
                mode.title = "Edit"
                menu.add("Copy")
                return true
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                modes += mode
                item.setTitle("Pasted")
                return false
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

            override fun onDestroyActionMode(mode: ActionMode) {}
        }
        val wrapper = SecureStorageCipher(RuntimeEnvironment.getApplication(), callback)
        val mode = recording(SupportActionMode::class.java, calls)
        val menu = recording(SupportMenu::class.java, calls)
        // The second call with the same support mode and menu gets the same wrappers, as the modes
        // and menus lists show below.
        assertTrue(wrapper.onCreateActionMode(mode, menu))
        assertTrue(wrapper.onCreateActionMode(mode, menu))
        // onActionItemClicked passes on the callback's false.
        assertFalse(wrapper.onActionItemClicked(mode, recording(SupportMenuItem::class.java, calls)))

        // Each call made on a wrapper reached its support proxy unchanged and in order.
        assertEquals(listOf("setTitle Edit", "add Copy", "setTitle Edit", "add Copy", "setTitle Pasted"), calls)
        assertSame(modes[0], modes[1])
        assertSame(modes[0], modes[2])
        assertSame(menus[0], menus[1])
        // A different support mode gets a wrapper of its own.
        assertNotSame(modes[0], wrapper.getActionModeWrapper(recording(SupportActionMode::class.java, calls)))
    }
}
