/*
 * Prefix variants for HMAC keys, kept apart from the AEAD Variant enum.
 */
package secure.storage

enum class HmacVariant {
    TINK,
    CRUNCHY,
    NO_PREFIX
}
