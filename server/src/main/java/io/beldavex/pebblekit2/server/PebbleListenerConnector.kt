/*
 * Declares the server side's delivery calls, one per watch event, each suspending until a listener
 * answers or none is found. BasePebbleSenderReceiverTest expects null from the ReceiveResult calls
 * and false from the Boolean ones when no listener is installed.
 */
package io.beldavex.pebblekit2.server

import io.beldavex.pebblekit2.common.model.DataLogSession
import io.beldavex.pebblekit2.common.model.PebbleDictionaryItem
import io.beldavex.pebblekit2.common.model.ReceiveResult
import java.util.UUID

/**
 * Delivers watch events to the listener service of a client app.
 */
interface PebbleListenerConnector {
    suspend fun sendOnMessageReceived(watchappUUID: UUID, data: Map<UInt, PebbleDictionaryItem>, watch: String): ReceiveResult?

    suspend fun sendOnDataLogReceived(
        watchappUUID: UUID,
        session: DataLogSession,
        data: ByteArray,
        itemsLeft: Long,
        watch: String,
    ): ReceiveResult?

    suspend fun sendOnDataLogSessionFinished(watchappUUID: UUID, session: DataLogSession, watch: String): ReceiveResult?

    suspend fun sendOnAppOpened(watchappUUID: UUID, watch: String): Boolean

    suspend fun sendOnAppClosed(watchappUUID: UUID, watch: String): Boolean

    /**
     * Releases any listener binding; the tests expect it to return normally even when nothing was
     * bound.
     */
    fun close()
}
