/*
 * Tests the watch-permission dialog under Robolectric with fake companion apps. installCompanion
 * adds a package with an application label, a service for the send action and a labelled launcher
 * activity. showDialog sets the dialog, backed by a real picker, as the activity's content. Tests
 * wait for text to appear, press buttons, then check the dismiss flag or the choice stored in the
 * preferences file PebbleAndroidAppPicker writes.
 */
package io.beldavex.pebblekit2.client.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.text.SpannedString
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.beldavex.pebblekit2.client.PebbleAndroidAppPicker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PebbleAppPermissionDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Set by onDismiss; tests wait on it or check it after a click.
     */
    private var dismissed = false

    /**
     * launcherLabel is a CharSequence, so a styled label can be passed.
     */
    private fun installCompanion(pkg: String, appLabel: String, launcherLabel: CharSequence) {
        val pm = shadowOf(rule.activity.packageManager)
        val (service, launcher) = listOf("Service", "Main").map { ComponentName(pkg, "$pkg.$it") }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { nonLocalizedLabel = appLabel } })
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter("io.beldavex.pebblekit2.SEND_DATA_TO_WATCH"))
        pm.addActivityIfNotPresent(launcher).nonLocalizedLabel = launcherLabel
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * setContent must run on the UI thread; calling it after recreation gives the new activity its
     * dialog.
     */
    private fun showDialog() = rule.runOnUiThread {
        rule.activity.setContent { PebbleAppPermissionDialog(PebbleAndroidAppPicker(rule.activity), onDismiss = { dismissed = true }) }
    }

    /**
     * substring = true lets a test wait for part of a sentence, such as the label inside the
     * message.
     */
    private fun awaitText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Same file name and mode as PebbleAndroidAppPicker.selectApp, so the test sees what the
     * dialog stored.
     */
    private val preferences get() = rule.activity.getSharedPreferences("io.beldavex.pebblekit2.client", Context.MODE_PRIVATE)

    @Test
    fun `the dialog offers the companion app`() {
        installCompanion("com.example.hub", "Hub Services", "Watch Hub")
        showDialog()

        // The app is named by its launcher label, followed by the application label in brackets.
        awaitText("Watch Hub (Hub Services)")
        listOf(
            "Connect to your watch",
            "This app would like to talk to your watch through Watch Hub (Hub Services).",
            "It sends data to its watch app and receives data from it.",
            "Allow",
            "Deny",
        ).forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun `grant stores the app, then dismisses`() {
        installCompanion("com.example.hub", "Hub Services", "Watch Hub")
        showDialog()

        awaitText("Allow")
        rule.onNodeWithText("Allow").performClick()
        rule.waitUntil { dismissed }
        // The value must already be stored by the time the dismiss flag is set.
        assertEquals("com.example.hub", preferences.getString("selected_app", null))
    }

    @Test
    fun `deny clears the app, then dismisses`() {
        installCompanion("com.example.hub", "Hub Services", "Watch Hub")
        // A stale choice is seeded so the test shows Deny removes it, not merely leaves it unset.
        preferences.edit().putString("selected_app", "com.example.old").commit()
        showDialog()

        awaitText("Deny")
        rule.onNodeWithText("Deny").performClick()
        rule.waitUntil { dismissed }
        // contains is false, so Deny removes the key rather than storing an empty value.
        assertEquals(false, preferences.contains("selected_app"))
    }

    @Test
    fun `without a companion app the no-apps dialog shows, and OK dismisses`() {
        // Nothing is installed, so no package offers the send action.
        showDialog()

        awaitText("No watch companion app is installed.")
        rule.onNodeWithText("OK").performClick()
        // The flag is checked right after the click, with no wait.
        assertEquals(true, dismissed)
    }

    @Test
    fun `labels the app once when both labels agree, a styled one too, and offers the first of two apps`() {
        // Both labels read "Alpha", the launcher one styled, yet the name appears once, so labels
        // are compared by their text, not their type.
        installCompanion("com.example.alpha", "Alpha", SpannedString("Alpha"))
        installCompanion("com.example.beta", "Beta", "Beta launcher")
        showDialog()

        // Of two eligible apps only the first is named.
        awaitText("through Alpha.")
        // "Beta" must not appear anywhere, even as part of another text.
        rule.onNodeWithText("Beta", substring = true).assertDoesNotExist()
    }

    @Test
    fun `the dialog survives the activity's recreation`() {
        installCompanion("com.example.hub", "Hub Services", "Watch Hub")
        showDialog()
        awaitText("Watch Hub (Hub Services)")

        // Recreation discards the composition, so the dialog is set again and must load its label
        // once more.
        rule.activityRule.scenario.recreate()
        showDialog()
        awaitText("Watch Hub (Hub Services)")
    }
}
