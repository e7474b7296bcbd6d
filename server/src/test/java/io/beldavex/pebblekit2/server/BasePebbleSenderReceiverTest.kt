/*
 * Tests BasePebbleSenderReceiver against fake listener services registered under Robolectric.
 * installListener registers a component for the receive action, and its stub records every request
 * bundle in received before answering. Tests then check both the returned result and the bundle
 * fields the listener saw. sender is lazy, so it is created on first use, after the test's
 * installListener call.
 */
package io.beldavex.pebblekit2.server

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import androidx.core.os.bundleOf
import io.beldavex.pebblekit2.common.UniversalRequestResponse
import io.beldavex.pebblekit2.common.model.DataLogSession
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.ReceiveResult.Ack
import io.beldavex.pebblekit2.common.model.ReceiveResult.Nack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BasePebbleSenderReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app = UUID.randomUUID()
    private val session = DataLogSession(sessionId = 7, tag = 42u, itemType = 2, itemSize = 4)
    private val received = mutableListOf<Bundle>()
    private val sender by lazy { BasePebbleSenderReceiver(context, listOf("com.example.client")) }

    /**
     * reply defaults to an Ack; a test may pass a lambda that returns another bundle, null, or
     * throws, to model other listeners.
     */
    private fun installListener(pkg: String = "com.example.client", reply: (Bundle) -> Bundle? = { ack(true) }) {
        val component = ComponentName(pkg, "$pkg.Listener")
        val intent = Intent("io.beldavex.pebblekit2.RECEIVE_DATA_FROM_WATCH").setPackage(pkg)
        shadowOf(context.packageManager).addServiceIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForService(component, IntentFilter(intent.action))
        // Only a bind intent equal to this one, with its package set, returns this stub, which
        // keeps the listeners of different packages apart.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, component, object : UniversalRequestResponse.Stub() {
            override fun request(data: Bundle): Bundle? = reply(data.also { received += it })
        })
        // This connects synchronously inside bindService, so runBlocking on the test thread does
        // not wait on a looper.
        shadowOf(context).setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    /**
     * Builds the reply shape the sender reads: a boolean ACK nested in TRANSMISSION_RESULTS.
     */
    private fun ack(ack: Boolean) = bundleOf("TRANSMISSION_RESULTS" to bundleOf("ACK" to ack))

    @Test
    fun `a message reaches the listener and its answer comes back`() = runBlocking {
        installListener()
        // 4000000000u exceeds Int.MAX_VALUE, so the value check below shows a UInt arrives intact
        // as a Long.
        val data = mapOf(1u to PebbleDictionaryItem.Text("hi"), 2u to PebbleDictionaryItem.UnsignedInteger(4000000000u))

        assertEquals(Ack, sender.sendOnMessageReceived(app, data, "watch"))
        // The action, the UUID as text and the watch id all arrive as plain strings.
        assertEquals(listOf("ACTION_RECEIVE_DATA_FROM_WATCH", "$app", "watch"), listOf("ACTION", "WATCHAPP_UUID", "WATCH_ID").map(received[0]::getString))
        val dictionary = received[0].getBundle("DATA_DICTIONARY")!!
        assertEquals(listOf("hi", 4000000000L), listOf(dictionary.getBundle("1")!!.getString("VALUE"), dictionary.getBundle("2")!!.getLong("VALUE")))
    }

    @Test
    fun `data-logging data and a finished session reach the listener`() = runBlocking {
        // Only the data delivery is acked, so the finished session's Nack shows each reply is read
        // for its own call.
        installListener { ack(it.getString("ACTION") == "DATA_LOG_RECEIVED") }

        assertEquals(Ack, sender.sendOnDataLogReceived(app, session, byteArrayOf(1, 2), 5, "watch"))
        assertEquals(Nack, sender.sendOnDataLogSessionFinished(app, session, "watch"))
        // received holds the request bundles in send order: the data first, then the finished
        // session.
        val (data, finished) = received
        // The two payload bytes, then the items-left count, which travels as a Long.
        assertEquals(listOf<Any>(1, 2, 5L), data.getByteArray("DATA_LOG_DATA")!!.map { it.toInt() } + data.getLong("DATA_LOG_ITEMS_LEFT"))
        // The session's UInt tag 42u arrives as 42L inside its own nested bundle.
        assertEquals(42L, finished.getBundle("DATA_LOG_SESSION")!!.getLong("TAG"))
    }

    @Test
    fun `app opened and closed are delivered`() = runBlocking {
        installListener()

        // && skips the close event if opening fails; the next assertion checks that both were
        // sent.
        assertEquals(true, sender.sendOnAppOpened(app, "watch") && sender.sendOnAppClosed(app, "watch"))
        assertEquals(listOf("APP_OPENED", "APP_CLOSED"), received.map { it.getString("ACTION") })
    }

    @Test
    fun `close unbinds the listener`() = runBlocking {
        installListener()
        // Sending once makes the sender bind, so close has a connection to release.
        sender.sendOnAppOpened(app, "watch")

        sender.close()
        // After close no connection stays bound and exactly one was unbound.
        assertEquals(listOf(0, 1), listOf(shadowOf(context).boundServiceConnections.size, shadowOf(context).unboundServiceConnections.size))
    }

    @Test
    fun `without a listener nothing is sent or bound, and close still works`() = runBlocking {
        // Unbinds as Android does; Robolectric lets an unknown connection pass.
        val android = object : ContextWrapper(context) {
            override fun unbindService(conn: ServiceConnection) = throw IllegalArgumentException("Service not registered: $conn")
        }
        // The sender uses the throwing wrapper, so the test passing shows close makes no unbind
        // call when nothing was bound.
        val sender = BasePebbleSenderReceiver(android, listOf("com.example.client"))

        // The ?: chain reaches each later send only while the earlier ones return null, so one
        // assertion covers all three.
        assertEquals(null, sender.sendOnMessageReceived(app, emptyMap(), "watch") ?: sender.sendOnDataLogReceived(app, session, byteArrayOf(), 0, "watch") ?: sender.sendOnDataLogSessionFinished(app, session, "watch"))
        // || likewise sends the close event only if the open event returned false.
        assertEquals(false, sender.sendOnAppOpened(app, "watch") || sender.sendOnAppClosed(app, "watch"))
        // No bind reached the real context, which the wrapper forwards to.
        assertEquals(0, shadowOf(context).boundServiceConnections.size)
        sender.close()
    }

    @Test
    fun `of several targets the first with a listener is bound`() = runBlocking {
        // The first package has no listener, the second acks and the third nacks, so an Ack shows
        // the second one was bound.
        installListener("com.example.second")
        installListener("com.example.third") { ack(false) }

        val sender = BasePebbleSenderReceiver(context, listOf("com.example.first", "com.example.second", "com.example.third"))
        assertEquals(Ack, sender.sendOnMessageReceived(app, emptyMap(), "watch"))
    }

    @Test
    fun `replies and refusals`() = runBlocking {
        // reply is a var read on each request, so the same bound listener can change its answer
        // between calls.
        var reply: () -> Bundle? = { Bundle() }
        installListener { reply() }

        // A reply without TRANSMISSION_RESULTS is a Nack.
        assertEquals(Nack, sender.sendOnMessageReceived(app, emptyMap(), "watch"))

        // A "Service not registered" failure in the listener comes back as Nack or false instead
        // of being raised.
        reply = { throw IllegalArgumentException("Service not registered: listener") }
        assertEquals(Nack, sender.sendOnDataLogSessionFinished(app, session, "watch"))
        assertEquals(false, sender.sendOnAppOpened(app, "watch"))

        // Any other exception reaches the caller.
        reply = { throw IllegalArgumentException("bad bundle") }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { sender.sendOnMessageReceived(app, emptyMap(), "watch") } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { sender.sendOnAppClosed(app, "watch") } }
        // Ends the block with Unit, so runBlocking, and with it the test method, returns Unit as
        // JUnit requires.
        Unit
    }
}
