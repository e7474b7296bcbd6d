package io.beldavex.pebblekit2.client.ui

/**
 * appPackage is what later gets passed to selectApp; appTitle holds the built label.
 * Serializable, so that rememberSaveable can save it.
 */
internal data class DialogState(
    val appPackage: String,
    val appTitle: String,
) : java.io.Serializable
