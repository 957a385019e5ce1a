/*
 * Byte sizes and prefix variant of an AES-EAX key, compared by value.
 */
package aead

data class AesEaxParameters(
    val keySizeBytes: Int,
    val ivSizeBytes: Int?,
    val tagSizeBytes: Int?,
    val variant: Variant?
)
