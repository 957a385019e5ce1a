// Stand-in for the host engine's side of a message channel: a messenger that delivers a message
// sent on a channel name to the handler registered under that name in this process, on the
// handler's task queue when it has one, and returns the handler's answer to the sender's reply.
package loopback

import messaging.BinaryMessenger
import messaging.Reply
import messaging.ReplyAdapter
import secure.storage.ParametersSerialization
import tasks.TaskQueue
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class LoopbackMessenger : BinaryMessenger {
    private class Registration(val handler: ParametersSerialization, val queue: ThreadTaskQueue?)

    private val handlers = ConcurrentHashMap<String, Registration>()

    override fun send(channel: String?, message: ByteBuffer?, callback: ReplyAdapter?) {
        val registration = handlers[channel]
        if (registration == null) {
            callback?.reply(null)
            return
        }
        val delivery = Runnable { registration.handler.onMessage(message, callback ?: Reply {}) }
        if (registration.queue != null) registration.queue.execute(delivery) else delivery.run()
    }

    override fun setMessageHandler(channel: String?, handler: ParametersSerialization?) = register(channel, handler, null)

    override fun setMessageHandlerOnQueue(channel: String?, handler: ParametersSerialization?, taskQueue: TaskQueue) =
        register(channel, handler, taskQueue as ThreadTaskQueue)

    private fun register(channel: String?, handler: ParametersSerialization?, queue: ThreadTaskQueue?) {
        if (handler == null) handlers.remove(channel!!) else handlers[channel!!] = Registration(handler, queue)
    }
}
