/*
 * Runs the library against simulated apps under Robolectric and prints what happens. deliveries
 * registers a fake listener service, sends each kind of watch event through
 * BasePebbleSenderReceiver, and prints the listener's view and each result. permissionDialog
 * installs one fake companion app, shows the permission dialog, prints its texts, presses Allow
 * and prints the stored choice. Each test sets up the package manager and bind shadows before the
 * code under test queries or binds.
 */
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.bundleOf
import io.beldavex.pebblekit2.client.PebbleAndroidAppPicker
import io.beldavex.pebblekit2.client.ui.PebbleAppPermissionDialog
import io.beldavex.pebblekit2.common.UniversalRequestResponse
import io.beldavex.pebblekit2.common.model.DataLogSession
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.server.BasePebbleSenderReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The library under Robolectric, which plays the other apps: a client app's listener service and
 * an installed companion app. Run by the README's example command; not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The rule launches a ComponentActivity, whose application and package manager both tests
     * configure.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun deliveries() {
        // A client app's listener: it prints what it reads and acknowledges all but a session's end.
        val context = rule.activity.application
        val listener = ComponentName("com.example.watchface", "com.example.watchface.Listener")
        // Registering the service together with an intent filter for the receive action makes it
        // visible to an intent query for that action.
        shadowOf(context.packageManager).addServiceIfNotPresent(listener)
        shadowOf(context.packageManager).addIntentFilterForService(listener, IntentFilter("io.beldavex.pebblekit2.RECEIVE_DATA_FROM_WATCH"))
        // Any bind to this component hands back the stub in-process, so the listener's request
        // runs directly on the calling thread.
        shadowOf(context).setComponentNameAndServiceForBindService(listener, object : UniversalRequestResponse.Stub() {
            override fun request(data: Bundle): Bundle {
                println("  listener read: ${show(data)}")
                // The ack is nested under "TRANSMISSION_RESULTS". A bundle whose ACTION is
                // DATA_LOG_SESSION_FINISHED is answered false and every other one true, so one
                // event is expected to come back as a refusal.
                return bundleOf("TRANSMISSION_RESULTS" to bundleOf("ACK" to (data.getString("ACTION") != "DATA_LOG_SESSION_FINISHED")))
            }
        })
        // This makes onServiceConnected run inside bindService instead of being posted to the main
        // looper, which runBlocking would keep from running.
        shadowOf(context).setBindServiceCallsOnServiceConnectedDirectly(true)

        // The target list names the packages whose listener may be bound; here it is only the one
        // registered above.
        val sender = BasePebbleSenderReceiver(context, listOf("com.example.watchface"))
        val app = UUID.randomUUID()
        // itemSize 4 matches the four bytes sent below as one item, with 3 passed as the number of
        // items left.
        val session = DataLogSession(sessionId = 7, tag = 42u, itemType = 2, itemSize = 4)
        // runBlocking runs the suspending sends one after another on the test thread; each line
        // prints once the listener has answered.
        runBlocking {
            val message = mapOf(1u to PebbleDictionaryItem.Text("hello"), 2u to PebbleDictionaryItem.SignedInteger(-5))
            println("message: " + sender.sendOnMessageReceived(app, message, "watch"))
            println("data log: " + sender.sendOnDataLogReceived(app, session, byteArrayOf(1, 0, 0, 0), 3, "watch"))
            println("session finished: " + sender.sendOnDataLogSessionFinished(app, session, "watch"))
            println("app opened: " + sender.sendOnAppOpened(app, "watch"))
            println("app closed: " + sender.sendOnAppClosed(app, "watch"))
        }
        // close releases the listener binding once all events are sent.
        sender.close()
    }

    /**
     * Bundles print as key-sorted maps, recursively, so nested dictionary entries and session
     * bundles show their fields; byte arrays print as lists rather than an array reference.
     */
    private fun show(value: Any?): Any? = when (value) {
        is Bundle -> value.keySet().sorted().associateWith { show(value.get(it)) }
        is ByteArray -> value.toList()
        else -> value
    }

    @Test
    fun permissionDialog() {
        // One installed companion app: its service, its label and a launcher activity labelled otherwise.
        val pm = shadowOf(rule.activity.packageManager)
        // The service makes the package eligible through the send action; the launcher activity
        // carries a second label, which the dialog shows before the application label, as "Watch
        // Hub (Hub Services)".
        val (service, launcher) = listOf("Service", "Main").map { ComponentName("com.example.hub", "com.example.hub.$it") }
        // nonLocalizedLabel is returned as the label as is, with no resource lookup.
        pm.installPackage(PackageInfo().apply { packageName = service.packageName; applicationInfo = ApplicationInfo().apply { nonLocalizedLabel = "Hub Services" } })
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter("io.beldavex.pebblekit2.SEND_DATA_TO_WATCH"))
        pm.addActivityIfNotPresent(launcher).nonLocalizedLabel = "Watch Hub"
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        var dismissed = false
        // onDismiss only sets a flag, which the test waits on after the click.
        rule.setContent { PebbleAppPermissionDialog(PebbleAndroidAppPicker(rule.activity), onDismiss = { dismissed = true }) }
        // Waits up to 5,000 ms for the Allow button, so the texts printed next belong to the
        // finished dialog.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Allow").fetchSemanticsNodes().isNotEmpty() }
        // Prints one line per node that has text, joining the node's text parts.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println("shown: " + it.config[SemanticsProperties.Text].joinToString()) }
        rule.onNodeWithText("Allow").performClick()
        rule.waitUntil { dismissed }
        // Reads the file and key PebbleAndroidAppPicker writes; after Allow it is expected to hold
        // the hub package.
        println("stored: " + rule.activity.getSharedPreferences("io.beldavex.pebblekit2.client", Context.MODE_PRIVATE).getString("selected_app", null))
    }
}
