/*
 * The callback hears the cause, null on a normal end, before the Channel kept in the actor's
 * secureRandom is closed with that same cause; any other type there fails the cast.
 */
package datastore

import functions.CompletionCallback
import kotlinx.coroutines.channels.Channel
import secure.storage.SecureStorageCipher

/** Reports the end of an actor's scope (kind 5) and closes the actor's channel. */
class ActorCompletionHandler(
    private val onComplete: CompletionCallback,
    private val actor: SecureStorageCipher
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        onComplete.onComplete(cause)
        (actor.secureRandom as Channel<*>).close(cause)
    }
}
