/*
 * Key sizes for AES-CTR-HMAC; every variant except NO_PREFIX requires an ID.
 */
package aead

data class AesCtrHmacAeadParameters(val aesKeySizeBytes: Int, val hmacKeySizeBytes: Int, val variant: Variant) {
    fun hasIdRequirement(): Boolean = variant != Variant.NO_PREFIX
}
