/*
 * Checks that SecureStorageCipher keeps its data key in the "cipher_test" preferences only in
 * wrapped form, and that its output is 33 bytes long for 5 bytes of input. It also checks that a
 * second instance, built over the same preferences with a decrypting wrapping cipher, can read the
 * first one's output. A changed ciphertext must fail with an AEADBadTagException, and deleteKey
 * must leave the preferences empty.
 */
package secure.storage

import android.content.Context
import android.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import securestorage.StorageConfig

@RunWith(RobolectricTestRunner::class)
class StorageCipherTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun wrappingCipher(mode: Int): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        // Both modes use the same fixed key and IV, so a cipher in DECRYPT_MODE undoes what the
        // ENCRYPT_MODE one did.
        init(mode, SecretKeySpec(ByteArray(16) { it.toByte() }, "AES"), GCMParameterSpec(128, ByteArray(12)))
    }

    @Test
    fun dataKeyIsStoredWrappedAndServesTheNextInstance() {
        val config = StorageConfig("cipher_test", false)
        val preferences = context.getSharedPreferences("cipher_test", Context.MODE_PRIVATE)
        val first = SecureStorageCipher(context, wrappingCipher(Cipher.ENCRYPT_MODE), config)
        // The 32-byte key is kept wrapped: with the wrapping cipher's 16-byte tag.
        val stored = Base64.decode(preferences.all.values.single() as String, Base64.DEFAULT)
        assertEquals(48, stored.size)

        val hello = first.encrypt("hello".toByteArray())
        // 33 bytes are 12 leading bytes, the 5 bytes of "hello" and a 16-byte tag.
        assertEquals(12 + 5 + 16, hello.size)
        assertArrayEquals("hello".toByteArray(), first.decrypt(hello))
        assertArrayEquals("a longer second text".toByteArray(), first.decrypt(first.encrypt("a longer second text".toByteArray())))

        // Built with the decrypting cipher, this instance gets its key only from the entry the
        // first instance stored.
        val second = SecureStorageCipher(context, wrappingCipher(Cipher.DECRYPT_MODE), config)
        assertArrayEquals("hello".toByteArray(), second.decrypt(hello))
        // Index 14 lies past the 12 leading bytes, inside the 5 encrypted bytes, so the GCM tag no
        // longer matches.
        hello[14] = (hello[14] + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { second.decrypt(hello) }

        second.deleteKey(context)
        assertTrue(preferences.all.isEmpty())
    }
}
