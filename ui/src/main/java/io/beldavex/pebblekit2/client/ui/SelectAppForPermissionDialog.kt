/*
 * Passes the package chosen in the dialog to the picker, waiting for selectApp to finish before
 * dismissing.
 */
package io.beldavex.pebblekit2.client.ui

import io.beldavex.pebblekit2.client.PebbleAndroidAppPicker

internal suspend fun selectAppForPermissionDialog(
    picker: PebbleAndroidAppPicker,
    currentPermissionDialogState: DialogState,
    onDismiss: () -> Unit,
) {
    picker.selectApp(currentPermissionDialogState.appPackage)
    onDismiss()
}
