/*
 * Always throws IllegalStateException with the value appended to the prefix.
 */
package diagnostics

/** Held in a kind-10 instance's cipherKey, it lets log pass messages on to the engine. */
object Diagnostics {
    fun failWith(value: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + value)
}
