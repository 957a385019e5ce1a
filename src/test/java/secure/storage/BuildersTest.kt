/*
 * Exercises the SecureStorageCipher builders. The cases cover parser registration on a builder
 * started from a registry, the order in which the GCM and EAX builders report unset fields, the
 * HMAC tag limit per hash, and the output prefix each Variant gives an AES-CTR-HMAC key. Parser
 * implements both parser interfaces so one value can be filed either way, and assertFails pins
 * both the exception type and its exact message.
 */
package secure.storage

import aead.AesCtrHmacAeadParameters
import aead.AesEaxParameters
import aead.AesGcmParameters
import aead.Variant
import androidx.lifecycle.ValueHolder
import binary.Bytes
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BuildersTest {
    /**
     * As a data class, two Parsers with equal identifiers and the same version are equal; the
     * version tells apart parsers that share an identifier.
     */
    private data class Parser(override val objectIdentifier: Bytes, val version: Int) : KeyParser, ParametersParser

    private fun assertFails(message: String, build: () -> Any?) {
        // assertThrows also accepts subclasses such as InvalidAlgorithmParameterException, so
        // comparing the message is what tells the failures apart.
        assertEquals(message, assertThrows(GeneralSecurityException::class.java) { build() }.message)
    }

    @Test
    fun registryBuilderRegistersParsersApartFromItsRegistry() {
        val id = Bytes("type.example/Key".toByteArray())
        val otherId = Bytes("type.example/Other".toByteArray())
        val existing = Parser(id, 1)
        val keyIndex = ParserIndex(KeySerialization::class.java, id)
        val registry = SerializationRegistry(emptyMap(), mapOf(keyIndex to existing), emptyMap(), emptyMap())
        // The builder starts from the registry's maps, which here hold one key parser under
        // keyIndex.
        val builder = SecureStorageCipher(registry)

        // An equal parser under an existing index is accepted: Bytes compares by content, so a
        // fresh byte array still matches, and both have version 1.
        builder.registerKeyParser(Parser(Bytes("type.example/Key".toByteArray()), 1))
        // Same index but version 2 makes the parsers unequal, so registration fails and names the
        // index.
        val clash = assertThrows(GeneralSecurityException::class.java) { builder.registerKeyParser(Parser(id, 2)) }
        assertTrue(clash.message!!.endsWith("already existing object of type: $keyIndex"))
        builder.registerKeyParser(Parser(otherId, 1))
        // Parameters parsers go under ParametersSerialization's class, so the same identifier does
        // not clash with the key parser.
        builder.registerParametersParser(Parser(id, 3))
        assertThrows(GeneralSecurityException::class.java) { builder.registerParametersParser(Parser(id, 4)) }

        // The source registry is unchanged, so the builder worked on copies of its maps.
        assertEquals(mapOf(keyIndex to existing), registry.keyParsers)
        assertTrue(registry.parametersParsers.isEmpty())
        val built = SerializationRegistry(builder)
        // The first instance stays; registering an equal parser later did not replace it.
        assertSame(existing, built.keyParsers[keyIndex])
        assertEquals(Parser(otherId, 1), built.keyParsers[ParserIndex(KeySerialization::class.java, otherId)])
        assertEquals(mapOf(ParserIndex(ParametersSerialization::class.java, id) to Parser(id, 3)), built.parametersParsers)
    }

    @Test
    fun aesParametersNeedEachFieldInTheFilesOrder() {
        val gcm = SecureStorageCipher(12, false)
        // GCM reports key size, variant, IV and tag in that order, while EAX reports key size, IV,
        // variant and tag; each message names the first field still unset.
        assertFails("Key size is not set") { gcm.buildAesGcmParameters() }
        gcm.setKeySizeBytes(32)
        assertFails("Variant is not set") { gcm.buildAesGcmParameters() }
        gcm.cipherKey = Variant.TINK
        assertFails("IV size is not set") { gcm.buildAesGcmParameters() }
        gcm.useDefaultIvSize()
        assertFails("Tag size is not set") { gcm.buildAesGcmParameters() }
        gcm.useDefaultTagSize()
        // The GCM defaults set an IV of 12 bytes and a tag of 16.
        assertEquals(AesGcmParameters(32, 12, 16, Variant.TINK), gcm.buildAesGcmParameters())

        val eax = SecureStorageCipher(13, false)
        assertFails("Key size is not set") { eax.buildAesEaxParameters() }
        eax.setKeySizeBytes(16)
        assertFails("IV size is not set") { eax.buildAesEaxParameters() }
        eax.setIvSizeBytes(16)
        assertFails("Variant is not set") { eax.buildAesEaxParameters() }
        eax.cipherKey = Variant.NO_PREFIX
        assertFails("Tag size is not set") { eax.buildAesEaxParameters() }
        eax.useDefaultTagSize()
        // A key of 20 bytes and an IV of 8 are refused, and the final result shows the earlier
        // values of 16 stayed in place.
        assertThrows(InvalidAlgorithmParameterException::class.java) { eax.setKeySizeBytes(20) }
        assertThrows(GeneralSecurityException::class.java) { eax.setIvSizeBytes(8) }
        assertEquals(AesEaxParameters(16, 16, 16, Variant.NO_PREFIX), eax.buildAesEaxParameters())
    }

    @Test
    fun hmacTagMayReachTheDigestSize() {
        val hmac = SecureStorageCipher(14, false)
        // In the HMAC builder, keyAlias holds the key size, ciphertextCipher the tag size,
        // secureRandom the hash and cipherKey the variant.
        hmac.keyAlias = 16
        hmac.cipherKey = HmacVariant.TINK
        val digestSizes = mapOf(HashType.SHA1 to 20, HashType.SHA224 to 28, HashType.SHA256 to 32, HashType.SHA384 to 48, HashType.SHA512 to 64)
        for ((hashType, digestSize) in digestSizes) {
            hmac.secureRandom = hashType
            hmac.ciphertextCipher = digestSize
            assertEquals(HmacParameters(16, digestSize, HmacVariant.TINK, hashType), hmac.buildHmacParameters())
            // A tag equal to the digest size builds, from 20 bytes for SHA1 up to 64 for SHA512;
            // one byte more fails.
            hmac.ciphertextCipher = digestSize + 1
            assertThrows(GeneralSecurityException::class.java) { hmac.buildHmacParameters() }
        }
        hmac.ciphertextCipher = 16
        hmac.keyAlias = 15
        // With a valid 16-byte tag, a key size of 15 is refused while 16 built.
        assertThrows(InvalidAlgorithmParameterException::class.java) { hmac.buildHmacParameters() }
    }

    /**
     * The parameters ask for a 16-byte AES key and a 32-byte HMAC key; aesKeySize lets a case
     * supply the wrong length, and cipherKey holds the ID.
     */
    private fun keyBuilder(variant: Variant, id: Int?, aesKeySize: Int = 16) = SecureStorageCipher(16, false).apply {
        keyAlias = AesCtrHmacAeadParameters(16, 32, variant)
        ciphertextCipher = ValueHolder(Bytes(ByteArray(aesKeySize)))
        secureRandom = ValueHolder(Bytes(ByteArray(32)))
        cipherKey = id
    }

    @Test
    fun aesCtrHmacKeyPrefixFollowsTheVariant() {
        val id = 0x01020304
        // 0x01020304 is written big-endian as 1, 2, 3, 4 after a marker byte of 1 for TINK or 0
        // for CRUNCHY; NO_PREFIX gives an empty prefix.
        assertEquals(Bytes(byteArrayOf(1, 1, 2, 3, 4)), keyBuilder(Variant.TINK, id).buildAesCtrHmacAeadKey()!!.outputPrefix)
        assertEquals(Bytes(byteArrayOf(0, 1, 2, 3, 4)), keyBuilder(Variant.CRUNCHY, id).buildAesCtrHmacAeadKey()!!.outputPrefix)
        assertEquals(Bytes(ByteArray(0)), keyBuilder(Variant.NO_PREFIX, null).buildAesCtrHmacAeadKey()!!.outputPrefix)
        assertFails("AES key size mismatch") { keyBuilder(Variant.TINK, id, 32).buildAesCtrHmacAeadKey() }
        // An ID must be given exactly when the variant requires one; each mismatch fails with its
        // own message.
        assertFails("Cannot create key without ID requirement with parameters with ID requirement") {
            keyBuilder(Variant.TINK, null).buildAesCtrHmacAeadKey()
        }
        assertFails("Cannot create key with ID requirement with parameters without ID requirement") {
            keyBuilder(Variant.NO_PREFIX, id).buildAesCtrHmacAeadKey()
        }
    }
}
