/*
 * Converts the shared model types to and from the Bundle form that crosses between apps. Each
 * dictionary entry becomes a nested bundle tagged with a type string, so a reader knows which
 * getter to use. Unsigned and signed integers both travel as Long.
 */
package io.beldavex.pebblekit2.common.model

import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * One bundle per key, holding the item's "TYPE" and its "VALUE".
 */
fun Map<UInt, PebbleDictionaryItem>.toBundle(): Bundle = Bundle().apply {
    for ((key, item) in this@toBundle) {
        // The key becomes its decimal string, so 2u is stored under "2"; UInt values go through
        // toLong(), which keeps 4000000000u as 4000000000L where an Int would overflow.
        putBundle(
            key.toString(),
            when (item) {
                is PebbleDictionaryItem.Bytes -> bundleOf("TYPE" to "BYTES", "VALUE" to item.value)
                is PebbleDictionaryItem.Text -> bundleOf("TYPE" to "STRING", "VALUE" to item.value)
                is PebbleDictionaryItem.UnsignedInteger -> bundleOf("TYPE" to "UINT", "VALUE" to item.value.toLong())
                is PebbleDictionaryItem.SignedInteger -> bundleOf("TYPE" to "INT", "VALUE" to item.value.toLong())
            }
        )
    }
}

/**
 * The UInt tag also goes out as a Long, so readers use getLong("TAG").
 */
fun DataLogSession.toBundle(): Bundle = bundleOf(
    "SESSION_ID" to sessionId,
    "TAG" to tag.toLong(),
    "ITEM_TYPE" to itemType,
    "ITEM_SIZE" to itemSize,
)

/**
 * A listener acknowledges with "ACK" set to true; a bundle that says nothing is a Nack.
 */
fun ReceiveResult.Companion.fromBundle(bundle: Bundle): ReceiveResult =
    if (bundle.getBoolean("ACK")) ReceiveResult.Ack else ReceiveResult.Nack
