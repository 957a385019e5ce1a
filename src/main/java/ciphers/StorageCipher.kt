/*
 * Contract for a cipher over stored bytes, plus a call that removes its key.
 */
package ciphers

import android.content.Context

interface StorageCipher {
    fun encrypt(plaintext: ByteArray): ByteArray

    fun decrypt(ivAndCiphertext: ByteArray): ByteArray

    fun deleteKey(context: Context)
}
