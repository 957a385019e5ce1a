/*
 * The codec is fetched from the channel's secureRandom at each reply, so that field must hold a
 * MessageCodec by then. Kind 0 also needs the reply to be a ByteBuffer or null.
 */
package messaging

import secure.storage.SecureStorageCipher
import java.nio.ByteBuffer

/**
 * Kind 0 decodes a binary reply with the channel's codec and hands it to the caller's Reply; any
 * other kind encodes a handler's answer and hands it to the binary reply.
 */
class ReplyAdapter(private val channel: SecureStorageCipher, private val kind: Int, private val target: Reply) : Reply {
    override fun reply(reply: Any?) {
        val codec = channel.secureRandom as MessageCodec
        target.reply(if (kind == 0) codec.decodeMessage(reply as ByteBuffer?) else codec.encodeMessage(reply))
    }
}
