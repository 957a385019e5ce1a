/*
 * Nullable HMAC sizes, variant and hash, compared by value as a data class.
 */
package secure.storage

data class HmacParameters(
    val keySizeBytes: Int?,
    val tagSizeBytes: Int?,
    val variant: HmacVariant?,
    val hashType: HashType?
)
