/*
 * The casts need initializer.secureRandom to be a List of suspend () -> Unit. Each task finishes
 * before the next one starts, and an exception from one skips the rest and the read. The state
 * read is returned and not cached here.
 */
package datastore

import kotlin.coroutines.Continuation
import secure.storage.SecureStorageCipher

/**
 * Runs under the store's lock: each of the initializer's (kind 4) init tasks in turn, then reads
 * the state they leave.
 */
class InitialReadBlock(
    private val dataStore: DataStoreCore,
    private val initializer: SecureStorageCipher,
    completion: Continuation<*>?
) : suspend () -> DataState {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(): DataState {
        for (task in initializer.secureRandom as List<*>) {
            (task as suspend () -> Unit)()
        }
        return dataStore.readState(false)
    }
}
