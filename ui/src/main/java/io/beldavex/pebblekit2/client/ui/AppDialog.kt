/*
 * Shows a Compose dialog that asks the user to pick a Pebble app and grant it permissions, or a
 * fallback dialog when the no-apps flag is set. A LaunchedEffect hands the picker and three state
 * holders to pickAppForPermissionDialog on a background dispatcher, and composition reads those
 * holders to choose which dialog to draw. The grant and deny buttons launch suspend calls on the
 * picker in a scope tied to this composition. Every visible text is a composable slot whose
 * default, defined at the end, reads a string resource.
 */
package io.beldavex.pebblekit2.client.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import io.beldavex.pebblekit.client.ui.R
import io.beldavex.pebblekit2.client.PebbleAndroidAppPicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * UI to prompt the user to select & grant a Pebble app some permissions.
 */
@Composable
fun PebbleAppPermissionDialog(
    pebbleAndroidAppPicker: PebbleAndroidAppPicker,
    onDismiss: () -> Unit,
    title: @Composable () -> Unit = defaultTitle,
    introductionText: @Composable ColumnScope.(appTitle: String) -> Unit = defaultIntroductionText,
    rationaleText: @Composable ColumnScope.() -> Unit = defaultRationaleText,
    noAppsInstalledText: @Composable () -> Unit = defaultNoAppsInstalledText,
    buttonGrantText: @Composable RowScope.() -> Unit = defaultButtonGrantText,
    buttonDenyText: @Composable RowScope.() -> Unit = defaultButtonDenyText,
    buttonOkText: @Composable RowScope.() -> Unit = defaultButtonOkText,
) {
    val context = LocalContext.current
    // rememberSaveable keeps this flag and the dialog state across activity recreation, so a shown
    // dialog can reappear after rotation.
    val showNoAppsInstalled = rememberSaveable { mutableStateOf(false) }
    val permissionDialogState = rememberSaveable { mutableStateOf<DialogState?>(null) }
    // Plain remember because a Drawable cannot be saved; after recreation the icon starts null
    // until set again, and the fixed-size Box below still keeps its space.
    val icon = remember { mutableStateOf<Drawable?>(null) }
    // Keyed on the picker, so the effect runs once per picker instance and restarts, cancelling
    // the old run, if a different picker is passed.
    LaunchedEffect(pebbleAndroidAppPicker) {
        // Dispatchers.Default keeps the picking work off the main thread while the states are read
        // by composition.
        withContext(Dispatchers.Default) {
            pickAppForPermissionDialog(
                pebbleAndroidAppPicker,
                context,
                showNoAppsInstalled,
                permissionDialogState,
                icon,
            )
        }
    }
    // Coroutines launched from the buttons are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()

    // A non-null permission state takes priority over the no-apps flag; when both are unset, for
    // example while the effect is still running, nothing is drawn.
    permissionDialogState.value?.let { currentPermissionDialogState ->
        PermissionDialog(
            onDismiss,
            title,
            introductionText,
            currentPermissionDialogState,
            rationaleText,
            icon.value,
            scope,
            pebbleAndroidAppPicker,
            buttonGrantText,
            buttonDenyText,
        )
    } ?: run {
        if (showNoAppsInstalled.value) {
            NoAppsInstalledDialog(onDismiss, title, noAppsInstalledText, buttonOkText)
        }
    }
}

@Composable
private fun PermissionDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    introductionText: @Composable ColumnScope.(String) -> Unit,
    currentPermissionDialogState: DialogState,
    rationaleText: @Composable ColumnScope.() -> Unit,
    icon: Drawable?,
    coroutineScope: CoroutineScope,
    pebbleAndroidAppPicker: PebbleAndroidAppPicker,
    buttonGrant: @Composable RowScope.() -> Unit,
    buttonDeny: @Composable RowScope.() -> Unit,
) {
    // Dismissing from outside the dialog only calls onDismiss. Unlike the deny button, it does not
    // call selectUnspecifiedAppThenDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                coroutineScope.launch {
                    // onDismiss is passed in rather than called here, so closing the dialog is
                    // left to selectAppForPermissionDialog.
                    selectAppForPermissionDialog(
                        pebbleAndroidAppPicker,
                        currentPermissionDialogState,
                        onDismiss
                    )
                }
            }) {
                buttonGrant()
            }
        },
        dismissButton = {
            TextButton(onClick = {
                coroutineScope.launch {
                    // The deny path likewise hands onDismiss to the picker call instead of closing
                    // immediately.
                    selectUnspecifiedAppThenDismiss(
                        pebbleAndroidAppPicker,
                        onDismiss
                    )
                }
            }) {
                buttonDeny()
            }
        },
        title = title,
        text = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all width left after the icon box, so long text
                // wraps instead of pushing the icon out.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    introductionText(currentPermissionDialogState.appTitle)
                    rationaleText()
                }
                // padding comes before size, so the box takes 32 + 2 × 16 = 64dp while its content
                // gets 32dp; propagateMinConstraints makes the Image fill those 32dp.
                Box(
                    Modifier
                        .padding(16.dp)
                        .size(32.dp),
                    propagateMinConstraints = true
                ) {
                    // With a null icon the box stays empty but keeps its 64dp footprint.
                    icon?.let {
                        Image(
                            painter = rememberDrawablePainter(it),
                            contentDescription = null,
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun NoAppsInstalledDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    noAppsInstalledText: @Composable () -> Unit,
    buttonOk: @Composable RowScope.() -> Unit
) {
    // Both an outside tap and the OK button only call onDismiss; nothing is sent to the picker
    // here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onDismiss() }) {
                buttonOk()
            }
        },
        title = title,
        text = noAppsInstalledText,
    )
}

@Composable
internal fun DefaultIntroductionText(appName: String) {
    // The app name is placed between the prefix and suffix resource strings and set in bold, e.g.
    // prefix, then a bold "Foo", then suffix as one Text.
    Text(
        text = buildAnnotatedString {
            append(stringResource(R.string.pebble_connection_permission_body_prefix))
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append(appName)
            }
            append(stringResource(R.string.pebble_connection_permission_body_suffix))
        }
    )
}

/**
 * Defaults are composable lambdas rather than plain strings because stringResource needs
 * composition, so each one resolves in the current locale when drawn.
 */
internal val defaultTitle: @Composable () -> Unit = { Text(stringResource(R.string.pebble_connection_permission_title)) }
internal val defaultIntroductionText: @Composable ColumnScope.(String) -> Unit = { DefaultIntroductionText(it) }
internal val defaultRationaleText: @Composable ColumnScope.() -> Unit = { Text(stringResource(R.string.pebble_connection_permission_rationale)) }
internal val defaultNoAppsInstalledText: @Composable () -> Unit = { Text(stringResource(R.string.pebble_connection_permission_no_apps)) }
internal val defaultButtonGrantText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pebble_connection_permission_grant)) }
internal val defaultButtonDenyText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pebble_connection_permission_deny)) }
internal val defaultButtonOkText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pebble_connection_permission_ok)) }
