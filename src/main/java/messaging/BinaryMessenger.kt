/*
 * Offers three operations: sending a message with an optional reply adapter, setting a channel's
 * handler, or setting one whose calls run on a given TaskQueue. The channel, message and handler
 * may all be null.
 */
package messaging

import secure.storage.ParametersSerialization
import tasks.TaskQueue
import java.nio.ByteBuffer

/** Carries encoded messages between channels of the same name; the host hands one in. */
interface BinaryMessenger {
    fun send(channel: String?, message: ByteBuffer?, callback: ReplyAdapter?)

    fun setMessageHandler(channel: String?, handler: ParametersSerialization?)

    fun setMessageHandlerOnQueue(channel: String?, handler: ParametersSerialization?, taskQueue: TaskQueue)
}
