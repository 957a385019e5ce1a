/*
 * A fun interface, so a Kotlin lambda can be passed where one is expected.
 */
package functions

/** Told how an actor's scope ended: the cause, or null on a normal end. */
fun interface CompletionCallback {
    fun onComplete(cause: Throwable?)
}
