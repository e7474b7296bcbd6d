import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import io.beldavex.pebblekit2.common.UniversalRequestResponse
import io.beldavex.pebblekit2.common.model.DataLogSession
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.server.BasePebbleSenderReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The library at work under Robolectric, which plays the other apps: a client app's listener
 * service. Run it with the README's example command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun run() {
        // The client app's listener: it prints what it reads and acknowledges all but app events.
        val listener = ComponentName("com.example.watchface", "com.example.watchface.WatchListener")
        val binder = object : UniversalRequestResponse.Stub() {
            override fun request(data: Bundle): Bundle {
                println("  listener read: " + data.keySet().sorted().joinToString { "$it=${show(data.get(it))}" })
                return bundleOf("TRANSMISSION_RESULTS" to bundleOf("ACK" to (data.getString("ACTION") != "DATA_LOG_SESSION_FINISHED")))
            }
        }
        shadowOf(context.packageManager).addServiceIfNotPresent(listener)
        shadowOf(context.packageManager).addIntentFilterForService(listener, IntentFilter("io.beldavex.pebblekit2.RECEIVE_DATA_FROM_WATCH"))
        shadowOf(context).setComponentNameAndServiceForBindService(listener, binder)
        shadowOf(context).setBindServiceCallsOnServiceConnectedDirectly(true)

        val sender = BasePebbleSenderReceiver(context, listOf("com.example.watchface"))
        val app = UUID.fromString("0b7bd0c5-2a4e-4d43-9c3b-5d1e0c1a7e11")
        val session = DataLogSession(sessionId = 7, tag = 42u, itemType = 2, itemSize = 4)
        runBlocking {
            val message = mapOf(1u to PebbleDictionaryItem.Text("hello"), 2u to PebbleDictionaryItem.SignedInteger(-5))
            println("message: " + sender.sendOnMessageReceived(app, message, "watch-1"))
            println("data log: " + sender.sendOnDataLogReceived(app, session, byteArrayOf(1, 0, 0, 0), 3, "watch-1"))
            println("session finished: " + sender.sendOnDataLogSessionFinished(app, session, "watch-1"))
            println("app opened: " + sender.sendOnAppOpened(app, "watch-1"))
            println("app closed: " + sender.sendOnAppClosed(app, "watch-1"))
        }
        sender.close()
        println("closed")
    }

    private fun show(value: Any?): String = when (value) {
        is Bundle -> value.keySet().sorted().joinToString(prefix = "{", postfix = "}") { "$it=${show(value.get(it))}" }
        is ByteArray -> value.contentToString()
        else -> value.toString()
    }
}
