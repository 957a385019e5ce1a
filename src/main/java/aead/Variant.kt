/*
 * OutputPrefixUtil writes marker byte 1 for TINK keys and 0 for CRUNCHY keys.
 */
package aead

/** TINK and CRUNCHY keys carry an ID in their output prefix; NO_PREFIX keys have none. */
enum class Variant {
    TINK,
    CRUNCHY,
    NO_PREFIX
}
