/*
 * Selects no particular app by passing null to the picker, then dismisses.
 */
package io.beldavex.pebblekit2.client.ui

import io.beldavex.pebblekit2.client.PebbleAndroidAppPicker

internal suspend fun selectUnspecifiedAppThenDismiss(
    picker: PebbleAndroidAppPicker,
    onDismiss: () -> Unit,
) {
    picker.selectApp(null)
    onDismiss()
}
