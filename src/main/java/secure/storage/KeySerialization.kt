package secure.storage

/** Names the kind of serialization that key parsers are registered for. */
interface KeySerialization
