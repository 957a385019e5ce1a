/*
 * Reports one outcome: a result, which may be null, or an exception.
 */
package securestorage

interface ResultCallback {
    fun onSuccess(result: Any?)

    fun onError(e: Exception)
}
