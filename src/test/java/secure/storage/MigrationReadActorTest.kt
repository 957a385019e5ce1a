/*
 * Robolectric tests of SecureStorageCipher in three roles: a migration result callback, a
 * first-read step for DataStoreCore, and an actor tied to a coroutine scope. The migration cases
 * seed the migration preferences file with two entries. They then check which outcome reaches the
 * ResultCallback, whether the entries survive and whether the session is marked finished. The read
 * cases check that init tasks run once, under the store's lock, and run again after a failure.
 */
package secure.storage

import actors.MessageConsumer
import android.content.Context
import datastore.DataState
import datastore.DataStoreCore
import fragment.StorageSession
import functions.CompletionCallback
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import securestorage.ResultCallback
import securestorage.SecureStorage
import securestorage.StorageConfig

@RunWith(RobolectricTestRunner::class)
class MigrationReadActorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private class Outcome : ResultCallback {
        // Starts as none so that a null result from onSuccess can be told apart from no call.
        var result: Any? = "none"
        var error: Exception? = null

        override fun onSuccess(result: Any?) {
            this.result = result
        }

        override fun onError(e: Exception) {
            error = e
        }
    }

    private fun migration(resetOnError: Boolean, session: StorageSession, outcome: Outcome): SecureStorageCipher {
        context.getSharedPreferences("migration", Context.MODE_PRIVATE).edit().putString("a", "1").putString("b", "2").commit()
        return SecureStorageCipher(SecureStorage(context, StorageConfig("migration", resetOnError)), session, outcome, "RSA_ECB")
    }

    private fun storedEntries() = context.getSharedPreferences("migration", Context.MODE_PRIVATE).all.size

    @Test
    fun migrationResultFinishesAndReports() {
        val session = StorageSession()
        val outcome = Outcome()
        // Success reports null whatever value came in and finishes the session.
        migration(false, session, outcome).onSuccess("ignored")
        assertTrue(session.migrationFinished)
        assertNull(outcome.result)

        val resetSession = StorageSession()
        val reset = Outcome()
        // With resetOnError, a failure empties the file and is reported as success with null.
        migration(true, resetSession, reset).onError(IOException("unreadable"))
        assertEquals(0, storedEntries())
        assertNull(reset.result)
        assertTrue(resetSession.migrationFinished)

        val keptSession = StorageSession()
        val kept = Outcome()
        val failure = IOException("unreadable")
        migration(false, keptSession, kept).onError(failure)
        // Without resetOnError, the error passed on names RSA_ECB in parentheses and keeps the
        // failure as its cause; both entries stay and the session is not finished.
        assertTrue(kept.error!!.message!!.contains("(RSA_ECB)"))
        assertSame(failure, kept.error!!.cause)
        assertEquals(2, storedEntries())
        assertFalse(keptSession.migrationFinished)
    }

    @Test
    fun firstReadRunsInitTasksOnceUnderTheStoreLock() = runBlocking {
        val file = File(context.filesDir, "store")
        val store = DataStoreCore(file)
        val events = ArrayList<String>()
        val task: suspend () -> Unit = {
            events += "task"
            yield()
            file.writeText("written by task")
            events += "task done"
        }
        val read = SecureStorageCipher(store, listOf(task))
        // UNDISPATCHED runs runIfNeeded at once on this thread up to the task's yield, so the
        // store's lock is already held when the next line asks for it.
        val first = launch(start = CoroutineStart.UNDISPATCHED) { read.runIfNeeded() }
        // The task waits at yield; a writer that asks for the store's lock meanwhile comes after it.
        store.coordinator().lock { events += "other writer" }
        first.join()
        assertEquals(listOf("task", "task done", "other writer"), events)
        // The cache holds the file's contents as the task left them.
        assertEquals(DataState("written by task"), store.cache.latest)
        read.runIfNeeded()
        // A second call on the same reader runs nothing, so events stays at three.
        assertEquals(3, events.size)

        file.writeText("plain")
        SecureStorageCipher(store, emptyList<Any>()).runIfNeeded()
        // A new reader with no tasks still reads the file and updates the cache.
        assertEquals(DataState("plain"), store.cache.latest)
    }

    @Test
    fun failedInitTaskIsTriedAgain() {
        val store = DataStoreCore(File(context.filesDir, "flaky"))
        var attempts = 0
        val flaky: suspend () -> Unit = { if (++attempts == 1) throw IOException("first try") }
        val read = SecureStorageCipher(store, listOf(flaky))
        assertThrows(IOException::class.java) { runBlocking { read.runIfNeeded() } }
        // The task's exception reaches the caller and leaves the cache empty.
        assertNull(store.cache.latest)
        runBlocking { read.runIfNeeded() }
        assertEquals(2, attempts)
        // The retry runs the task again; it never writes the file, so the state read is
        // DataState(null).
        assertEquals(DataState(null), store.cache.latest)
    }

    @Test
    fun actorReportsItsScopesEndAndClosesItsChannel() {
        val causes = ArrayList<Throwable?>()
        val consumer = object : MessageConsumer {}
        val job = Job()
        // The actor's channel is kept in secureRandom.
        val channel = SecureStorageCipher(CoroutineScope(job), CompletionCallback { causes += it }, consumer)
            .secureRandom as Channel<*>
        assertFalse(channel.isClosedForSend)
        job.complete()
        // Completing the scope's job normally reports null and closes the channel.
        assertEquals(listOf<Throwable?>(null), causes)
        assertTrue(channel.isClosedForSend)

        val failing = Job()
        val failure = IllegalStateException("stopped")
        SecureStorageCipher(CoroutineScope(failing), CompletionCallback { causes += it }, consumer)
        failing.completeExceptionally(failure)
        // An exceptional end reports that very failure as the cause.
        assertSame(failure, causes.last())

        val unbound = SecureStorageCipher(GlobalScope, CompletionCallback { causes += it }, consumer)
        // GlobalScope has no job to complete, so this actor's channel stays open.
        assertFalse((unbound.secureRandom as Channel<*>).isClosedForSend)
    }
}
