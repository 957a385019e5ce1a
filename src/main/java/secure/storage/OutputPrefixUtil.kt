/*
 * For id 0x01020304, tinkPrefix gives bytes 1,1,2,3,4 and legacyPrefix gives 0,1,2,3,4. A null id
 * throws NullPointerException at the !! check.
 */
package secure.storage

import binary.Bytes
import java.nio.ByteBuffer

/** A key's output prefix: one marker byte, then its ID as 4 big-endian bytes. */
object OutputPrefixUtil {
    @JvmField
    val EMPTY_PREFIX = Bytes(ByteArray(0))

    fun tinkPrefix(id: Int?): Bytes = prefix(1, id!!)

    fun legacyPrefix(id: Int?): Bytes = prefix(0, id!!)

    private fun prefix(marker: Byte, id: Int): Bytes = Bytes(ByteBuffer.allocate(5).put(marker).putInt(id).array())
}
