package io.beldavex.pebblekit2.common.model

/**
 * A data-logging session opened by a watch app: its items have the given type and size in bytes.
 */
data class DataLogSession(
    val sessionId: Int,
    val tag: UInt,
    val itemType: Int,
    val itemSize: Int,
)
