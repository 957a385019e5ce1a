/*
 * A builder files it under ParserIndex of KeySerialization's class and this identifier.
 */
package secure.storage

import binary.Bytes

/** Handed in by callers; registered under its object identifier. */
interface KeyParser {
    val objectIdentifier: Bytes
}
