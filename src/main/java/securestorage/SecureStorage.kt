/*
 * Storage over the one SharedPreferences file that StorageConfig names. finishMigration does
 * nothing for a null session.
 */
package securestorage

import android.content.Context
import fragment.StorageSession

class SecureStorage(private val context: Context, @JvmField val options: StorageConfig) {
    /**
     * Removes every entry of the preferences file that options names, then reports to the
     * callback: null on success, an error when the removal could not be written.
     */
    fun deleteAll(session: StorageSession?, callback: ResultCallback) {
        val name = options.preferencesName()
        // commit writes at once and returns whether the write succeeded, which picks the callback;
        // apply would return nothing to decide on.
        if (context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) {
            callback.onSuccess(null)
        } else {
            callback.onError(Exception("Could not delete all entries of $name"))
        }
    }

    companion object {
        @JvmStatic
        fun finishMigration(session: StorageSession?) {
            session?.migrationFinished = true
        }
    }
}
