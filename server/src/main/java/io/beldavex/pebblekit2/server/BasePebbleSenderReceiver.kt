package io.beldavex.pebblekit2.server

import android.content.Context
import co.touchlab.kermit.Logger

/**
 * Tag follows the class's simple name, here "BasePebbleSenderReceiver".
 */
private val LOGGER = Logger.withTag(BasePebbleSenderReceiver::class.java.simpleName)

/**
 * What a watch companion app creates to deliver watch events to the listener service of the first
 * of [targetPackages] that has one.
 */
open class BasePebbleSenderReceiver(context: Context, targetPackages: List<String>) :
    PebbleListenerConnector by DefaultPebbleListenerConnector(context, targetPackages) {
    init {
        LOGGER.d { "Delivering to the listener of the first of $targetPackages" }
    }
}
