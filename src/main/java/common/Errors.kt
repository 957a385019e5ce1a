/*
 * Helpers that always throw and are typed Nothing, so callers need no return after them;
 * failUnexpected throws IllegalStateException rather than a security exception.
 */
package common

import java.security.GeneralSecurityException

object Errors {
    fun fail(message: String): Nothing = throw GeneralSecurityException(message)

    fun failWith(value: Any?, prefix: String): Nothing = throw GeneralSecurityException(prefix + value)

    fun failUnexpected(value: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + value)
}
