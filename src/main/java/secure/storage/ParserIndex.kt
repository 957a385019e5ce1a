/*
 * Key of the parser maps, equal when class and identifier bytes match.
 */
package secure.storage

import binary.Bytes

data class ParserIndex(val serializationClass: Class<*>, val objectIdentifier: Bytes)
