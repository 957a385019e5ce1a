/*
 * Robolectric tests of three SecureStorageCipher roles. One is an engine that names its native
 * library file and logs only once Diagnostics sits in cipherKey. Another is a server and client
 * pair on one loopback messenger whose handler runs on the server's task queue, and the last is a
 * text holder that turns its attributes, URL and locale into spans.
 */
package secure.storage

import android.content.Context
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import diagnostics.Diagnostics
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import java.io.File
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import loopback.LoopbackMessenger
import loopback.SerializableCodec
import loopback.ThreadTaskQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EngineChannelTextTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun engineLibraryFileAndLog() {
        val engine = SecureStorageCipher(10)
        // The library is expected as libflutter.so in the app's private lib directory.
        assertEquals(File(context.getDir("lib", Context.MODE_PRIVATE), "libflutter.so"), engine.getLibraryFile(context))

        val defaultLocale = Locale.getDefault()
        // Under a German default locale %.1f would print 1,5, so the expected 3 of 1.5 shows log
        // does not format with the default locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            engine.log("%d of %.1f", 3, 1.5)
            // Without Diagnostics in cipherKey, the first call logs nothing under the flutter tag.
            assertTrue(ShadowLog.getLogsForTag("flutter").isEmpty())
            engine.cipherKey = Diagnostics
            engine.log("%d of %.1f", 3, 1.5)
        } finally {
            // Restoring the locale in finally keeps a failed assertion from leaking it into other
            // tests.
            Locale.setDefault(defaultLocale)
        }
        assertEquals(listOf("3 of 1.5"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }

    @Test
    fun channelCarriesMessagesToTheHandlerAndAnswersBack() {
        val messenger = LoopbackMessenger()
        val codec = SerializableCodec()
        // Server and client share the messenger and the channel name; only the server gets a task
        // queue.
        val server = SecureStorageCipher(messenger, "echo", codec, ThreadTaskQueue("echo-queue"))
        val client = SecureStorageCipher(messenger, "echo", codec, null)
        val received = LinkedBlockingQueue<String>()
        server.setMessageHandler { message, reply ->
            received.put(message as String + " on " + Thread.currentThread().name)
            reply.reply(message.uppercase())
        }
        val answers = LinkedBlockingQueue<String>()
        client.send("first") { answers.put(it as String) }
        client.send("second") { answers.put(it as String) }
        // Replies arrive in send order; the five-second poll makes a lost reply fail the test
        // instead of hanging it.
        assertEquals("FIRST", answers.poll(5, TimeUnit.SECONDS))
        assertEquals("SECOND", answers.poll(5, TimeUnit.SECONDS))
        // A null callback still delivers the message, as the third received entry shows.
        client.send("unanswered", null)
        // Every handler call ran on the echo-queue thread of the queue given to the server.
        assertEquals(
            listOf("first on echo-queue", "second on echo-queue", "unanswered on echo-queue"),
            List(3) { received.poll(5, TimeUnit.SECONDS) }
        )

        server.setMessageHandler(null)
        // With the handler removed, the callback gets null, which the lambda records as no reply.
        client.send("nobody") { answers.put(it?.toString() ?: "no reply") }
        assertEquals("no reply", answers.poll(5, TimeUnit.SECONDS))
        assertTrue(received.isEmpty())
    }

    @Test
    fun textAttributesBecomeSpans() {
        val text = SecureStorageCipher(11, false)
        assertNull(text.toSpannableString())
        text.keyAlias = "Hello world"
        // Hello world has 11 characters: spell-out covers 0 to 5 and fr-FR covers 6 to 11. The URL
        // in cipherKey and the locale in secureRandom span the whole text.
        text.ciphertextCipher = listOf(StringAttribute(0, 5, StringAttribute.Type.SPELL_OUT), LocaleStringAttribute(6, 11, "fr-FR"))
        text.cipherKey = "https://example.com/"
        text.secureRandom = "de-DE"
        val spanned = text.toSpannableString()!!
        // Any span outside these three types fails the URLSpan cast.
        val spans = spanned.getSpans(0, 11, Any::class.java).map {
            val detail = when (it) {
                is TtsSpan -> it.type
                is LocaleSpan -> it.locale!!.toLanguageTag()
                else -> (it as URLSpan).url
            }
            "$detail ${spanned.getSpanStart(it)}-${spanned.getSpanEnd(it)}"
        }
        // Spell-out shows up as a verbatim TtsSpan.
        assertEquals(setOf("android.type.verbatim 0-5", "fr-FR 6-11", "https://example.com/ 0-11", "de-DE 0-11"), spans.toSet())

        text.ciphertextCipher = null
        text.cipherKey = ""
        text.secureRandom = ""
        // No attributes and an empty URL and locale leave the text without any spans.
        assertEquals(0, text.toSpannableString()!!.getSpans(0, 11, Any::class.java).size)
    }
}
