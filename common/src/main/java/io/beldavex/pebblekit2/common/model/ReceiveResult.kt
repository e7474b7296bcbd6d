/*
 * Two-valued listener verdict; its empty companion is what fromBundle extends.
 */
package io.beldavex.pebblekit2.common.model

/**
 * Whether a listener app accepted what it was handed.
 */
enum class ReceiveResult {
    Ack,
    Nack;

    companion object
}
