/*
 * Prints two lowercase hex digits per byte, so bytes 1 and 10 read 010a; hashCode follows content
 * to match equals.
 */
package binary

/** An immutable view of bytes, equal by content so that it can serve as an identifier. */
class Bytes(@JvmField val data: ByteArray) {
    override fun equals(other: Any?): Boolean = other is Bytes && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String = data.joinToString("") { String.format("%02x", it) }
}
