/*
 * Forwards watch events (app messages, data-log chunks, finished data-log sessions, app open and
 * close) to a listener service in another package through a bound AIDL interface. Each send method
 * first gets the shared connection from `connector`, then builds a Bundle holding an "ACTION"
 * string, the watchapp UUID as text and the watch id, and issues one request. The three
 * data-carrying sends share `requestReceiveResult` to turn the reply into a `ReceiveResult`, while
 * open and close report only whether delivery went through. An IllegalArgumentException whose
 * message starts with "Service not registered" becomes a refusal instead of an error, and `close`
 * releases the binding.
 */
package io.beldavex.pebblekit2.server

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import io.beldavex.pebblekit2.common.UniversalRequestResponse
import io.beldavex.pebblekit2.common.model.DataLogSession
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.ReceiveResult
import io.beldavex.pebblekit2.common.model.fromBundle
import io.beldavex.pebblekit2.common.model.toBundle
import io.beldavex.pebblekit2.common.util.SuspendingBindingConnection
import io.beldavex.pebblekit2.common.util.request
import java.util.UUID

/**
 * Default implementation of [PebbleListenerConnector], binding to the listener service of the first target package
 * that provides one.
 */
internal class DefaultPebbleListenerConnector(context: Context, private val targetPackages: List<String>) : PebbleListenerConnector {
    /**
     * Packages are tried in list order, and the sequence stops at the first one that resolves a
     * service for the receive action. For example, with [A, B] where only B declares the service,
     * the intent targets B and nothing after B is queried. If no package matches, the provider
     * yields null.
     */
    private val connector = SuspendingBindingConnection(context, intentProvider = {
        val firstValidPackage = targetPackages.asSequence().firstOrNull { targetPackage ->
            val intent = Intent("io.beldavex.pebblekit2.RECEIVE_DATA_FROM_WATCH").setPackage(targetPackage)
            // Flags of 0 mean a plain resolve against the installed manifests.
            context.packageManager.queryIntentServices(intent, 0).isNotEmpty()
        }
        firstValidPackage?.let{
            Intent("io.beldavex.pebblekit2.RECEIVE_DATA_FROM_WATCH").setPackage(it)
        }
    }, { UniversalRequestResponse.Stub.asInterface(it) })

    override suspend fun sendOnMessageReceived(
        watchappUUID: UUID,
        data: Map<UInt, PebbleDictionaryItem>,
        watch: String
    ): ReceiveResult? {
        // With no connection the method returns null before anything is sent, which callers can
        // tell apart from an explicit Nack.
        val connection = connector.getOrConnect() ?: return null
        // The UUID travels as its string form and the dictionary as a nested Bundle, so the
        // receiving side must parse both back.
        val bundle = bundleOf(
            "ACTION" to "ACTION_RECEIVE_DATA_FROM_WATCH",
            "WATCHAPP_UUID" to watchappUUID.toString(),
            "DATA_DICTIONARY" to data.toBundle(),
            "WATCH_ID" to watch,
        )

        return requestReceiveResult(connection, bundle)
    }

    override suspend fun sendOnDataLogReceived(
        watchappUUID: UUID,
        session: DataLogSession,
        data: ByteArray,
        itemsLeft: Long,
        watch: String
    ): ReceiveResult? {
        val connection = connector.getOrConnect() ?: return null
        // The raw bytes are stored as a byte array and the remaining count as a Long under their
        // own keys.
        val bundle = bundleOf(
            "ACTION" to "DATA_LOG_RECEIVED",
            "WATCHAPP_UUID" to watchappUUID.toString(),
            "DATA_LOG_SESSION" to session.toBundle(),
            "DATA_LOG_DATA" to data,
            "DATA_LOG_ITEMS_LEFT" to itemsLeft,
            "WATCH_ID" to watch
        )

        return requestReceiveResult(connection, bundle)
    }

    override suspend fun sendOnDataLogSessionFinished(
        watchappUUID: UUID,
        session: DataLogSession,
        watch: String,
    ): ReceiveResult? {
        val connection = connector.getOrConnect() ?: return null
        val bundle = bundleOf(
            "ACTION" to "DATA_LOG_SESSION_FINISHED",
            "WATCHAPP_UUID" to watchappUUID.toString(),
            "DATA_LOG_SESSION" to session.toBundle(),
            "WATCH_ID" to watch
        )

        return requestReceiveResult(connection, bundle)
    }

    private suspend fun requestReceiveResult(
        connection: UniversalRequestResponse,
        bundle: Bundle
    ): ReceiveResult? {
        // The `return null` inside the try exits the whole method, so a null reply gives null
        // rather than reaching the result parsing.
        val returnBundle = try {
            request(connection, bundle)
                ?: return null
        } catch (e: IllegalArgumentException) {
            // Only 'Service not registered' is treated as a refusal; anything else propagates
            if (e.message?.startsWith("Service not registered") == true) {
                // An unregistered service counts as a refusal by the listener, not as a missing
                // connection.
                return ReceiveResult.Nack
            }
            throw e
        }

        // A reply without a results bundle is parsed from an empty Bundle rather than returning
        // null.
        val resultBundle = returnBundle.getBundle("TRANSMISSION_RESULTS") ?: Bundle()

        return ReceiveResult.fromBundle(resultBundle)
    }

    override suspend fun sendOnAppOpened(watchappUUID: UUID, watch: String): Boolean {
        val connection = connector.getOrConnect() ?: return false
        val bundle = bundleOf(
            "ACTION" to "APP_OPENED",
            "WATCHAPP_UUID" to watchappUUID.toString(),
            "WATCH_ID" to watch,
        )

        return try {
            // The reply content is ignored: any completed request, even one returning null, counts
            // as delivered.
            request(connection, bundle)
            true
        } catch (e: IllegalArgumentException) {
            // Only 'Service not registered' is treated as a failed delivery; anything else propagates
            if (e.message?.startsWith("Service not registered") != true) {
                throw e
            }
            false
        }
    }

    override suspend fun sendOnAppClosed(watchappUUID: UUID, watch: String): Boolean {
        val connection = connector.getOrConnect() ?: return false
        val bundle = bundleOf(
            "ACTION" to "APP_CLOSED",
            "WATCHAPP_UUID" to watchappUUID.toString(),
            "WATCH_ID" to watch,
        )

        return try {
            // Same delivery rule as `sendOnAppOpened`, differing only in the action string.
            request(connection, bundle)
            true
        } catch (e: IllegalArgumentException) {
            // Only 'Service not registered' is treated as a failed delivery; anything else propagates
            if (e.message?.startsWith("Service not registered") != true) {
                throw e
            }
            false
        }
    }

    override fun close() {
        try {
            // Closing an already unregistered binding is tolerated, so repeated closes do not
            // throw that error.
            connector.close()
        } catch (e: IllegalArgumentException) {
            // An already unregistered service is ignored
            if (e.message?.startsWith("Service not registered") != true) {
                throw e
            }
        }
    }
}
