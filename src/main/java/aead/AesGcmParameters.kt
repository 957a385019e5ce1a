/*
 * Byte sizes and prefix variant of an AES-GCM key, compared by value.
 */
package aead

data class AesGcmParameters(
    val keySizeBytes: Int,
    val ivSizeBytes: Int?,
    val tagSizeBytes: Int?,
    val variant: Variant?
)
