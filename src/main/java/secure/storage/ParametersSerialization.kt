/*
 * The casts need the channel's secureRandom to be a MessageCodec and the message to be a
 * ByteBuffer or null. The handler answers through a kind-1 ReplyAdapter, so whatever it passes to
 * reply is encoded before it reaches the messenger's Reply.
 */
package secure.storage

import messaging.MessageCodec
import messaging.MessageHandler
import messaging.Reply
import messaging.ReplyAdapter
import java.nio.ByteBuffer

/**
 * Names the kind of serialization that parameters parsers are registered for, and, built with a
 * channel (kind 7) and a handler, is what the messenger calls with a message for that channel:
 * the message is decoded with the channel's codec and the handler's answer is sent back encoded.
 */
class ParametersSerialization(
    private val channel: SecureStorageCipher,
    @JvmField val kind: Int,
    private val handler: MessageHandler
) : MessageHandler {
    override fun onMessage(message: Any?, reply: Reply) {
        val decoded = (channel.secureRandom as MessageCodec).decodeMessage(message as ByteBuffer?)
        handler.onMessage(decoded, ReplyAdapter(channel, 1, reply))
    }
}
