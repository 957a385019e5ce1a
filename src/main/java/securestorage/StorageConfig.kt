/*
 * The file name is read only through preferencesName, while resetOnError is a public field.
 */
package securestorage

/**
 * Names the SharedPreferences file that holds the storage, and whether a failed migration may
 * empty it.
 */
class StorageConfig(private val sharedPreferencesName: String, @JvmField val resetOnError: Boolean) {
    fun preferencesName(): String = sharedPreferencesName
}
