/*
 * Each manager gets its own store and view model when it is built; isLoggingEnabled defers to
 * Log.isLoggable for the FragmentManager tag.
 */
package fragment

import android.util.Log
import secure.storage.SecureStorageCipher

class FragmentManager {
    /** A kind-9 store whose cipherKey holds this manager's view model. */
    @JvmField
    val fragmentStore = SecureStorageCipher(9).apply { cipherKey = FragmentManagerViewModel() }

    companion object {
        @JvmStatic
        fun isLoggingEnabled(level: Int): Boolean = Log.isLoggable("FragmentManager", level)
    }
}
