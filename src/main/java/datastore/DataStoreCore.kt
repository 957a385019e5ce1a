/*
 * Cache.latest is volatile with a private setter, so every thread sees the newest state and only
 * update writes it. readState turns a missing file into DataState(null) and otherwise reads the
 * whole file as UTF-8 text.
 */
package datastore

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

/** A store kept in one file, with a lock for its writers and a cache of the latest state. */
class DataStoreCore(@JvmField val file: File) {
    @JvmField
    val cache = Cache()

    private val coordinator = Coordinator()

    fun coordinator(): Coordinator = coordinator

    /** Reads the file as it is now; callers that need the lock take it through coordinator(). */
    fun readState(requireLock: Boolean): DataState = DataState(if (file.exists()) file.readText() else null)

    class Coordinator {
        private val mutex = Mutex()

        // A kotlinx Mutex is not reentrant, so calling lock again inside block suspends forever.
        suspend fun <T> lock(block: suspend () -> T): T = mutex.withLock { block() }
    }

    class Cache {
        @Volatile
        var latest: DataState? = null
            private set

        fun update(state: DataState) {
            latest = state
        }
    }
}
