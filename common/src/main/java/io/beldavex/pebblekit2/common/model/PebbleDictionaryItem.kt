/*
 * Lists the four kinds a dictionary value may take; a new kind also needs a branch in
 * Map.toBundle.
 */
package io.beldavex.pebblekit2.common.model

/**
 * A value of a watch app's message dictionary.
 */
sealed interface PebbleDictionaryItem {
    data class Bytes(val value: ByteArray) : PebbleDictionaryItem
    data class Text(val value: String) : PebbleDictionaryItem
    data class UnsignedInteger(val value: UInt) : PebbleDictionaryItem
    data class SignedInteger(val value: Int) : PebbleDictionaryItem
}
