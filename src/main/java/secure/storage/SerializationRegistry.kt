/*
 * The primary constructor keeps the four maps it is given. The builder constructor instead copies
 * each builder field into a new HashMap, so registrations made on the builder afterwards leave the
 * built registry unchanged.
 */
package secure.storage

/**
 * Serializers and parsers by index. A builder (kind 0) copies these maps, and a registry made
 * from the builder copies them back.
 */
class SerializationRegistry(
    @JvmField val keySerializers: Map<Any?, Any?>,
    @JvmField val keyParsers: Map<ParserIndex, KeyParser>,
    @JvmField val parametersSerializers: Map<Any?, Any?>,
    @JvmField val parametersParsers: Map<ParserIndex, ParametersParser>
) {
    /**
     * Only the Map part of each cast is checked here; wrong key or value types surface when
     * entries are read.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(builder: SecureStorageCipher) : this(
        HashMap(builder.keyAlias as Map<Any?, Any?>),
        HashMap(builder.ciphertextCipher as Map<ParserIndex, KeyParser>),
        HashMap(builder.secureRandom as Map<Any?, Any?>),
        HashMap(builder.cipherKey as Map<ParserIndex, ParametersParser>)
    )
}
