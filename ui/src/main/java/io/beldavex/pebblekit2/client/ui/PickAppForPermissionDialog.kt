/*
 * Takes the first eligible app from the picker, builds its display title and icon through the
 * PackageManager, and writes them to Compose state for a permission dialog. With no eligible apps
 * it sets only the no-apps flag and returns.
 */
package io.beldavex.pebblekit2.client.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import io.beldavex.pebblekit2.client.PebbleAndroidAppPicker

internal fun pickAppForPermissionDialog(
    pebbleAndroidAppPicker: PebbleAndroidAppPicker,
    context: Context,
    showNoAppsInstalled: MutableState<Boolean>,
    permissionDialogState: MutableState<DialogState?>,
    icon: MutableState<Drawable?>,
) {
    val apps = pebbleAndroidAppPicker.getAllEligibleApps()
    if (apps.isEmpty()) {
        showNoAppsInstalled.value = true
        return
    }
    // Only the first eligible app is offered; any others are not shown.
    val app = apps.first()

    val pm = context.packageManager
    val packageLabel = try {
        pm.getApplicationInfo(app, 0).loadLabel(pm).toString()
    } catch (ignored: PackageManager.NameNotFoundException) {
        // An unknown package falls back to its raw package name as its label.
        app
    }

    // Prefer the launcher activity label, with the package label in parentheses when they differ
    val appTitle = try {
        pm.getLaunchIntentForPackage(app)
            ?.let { pm.queryIntentActivities(it, 0) }
            ?.firstOrNull()
            ?.loadLabel(pm)?.toString()
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }.let { appTitle ->
        if (appTitle == null || appTitle == packageLabel) {
            packageLabel
        } else {
            "$appTitle ($packageLabel)"
        }
    }

    permissionDialogState.value = DialogState(app, appTitle)
    try {
        icon.value = pm.getApplicationIcon(app)
    } catch (_: PackageManager.NameNotFoundException) {
        // The dialog state is already set, so a missing icon leaves that state in place.
        icon.value = null
    }
}
