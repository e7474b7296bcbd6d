package io.beldavex.pebblekit2.server

import co.touchlab.kermit.Logger

/**
 * Tag follows the class's simple name, here "BasePebbleSenderReceiver".
 */
private val LOGGER = Logger.withTag(BasePebbleSenderReceiver::class.java.simpleName)
