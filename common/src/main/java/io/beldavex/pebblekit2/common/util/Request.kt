package io.beldavex.pebblekit2.common.util

import android.os.Bundle
import io.beldavex.pebblekit2.common.UniversalRequestResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends [data] to the other app off the main thread and returns its reply.
 */
suspend fun request(connection: UniversalRequestResponse, data: Bundle): Bundle? =
    withContext(Dispatchers.IO) { connection.request(data) }
