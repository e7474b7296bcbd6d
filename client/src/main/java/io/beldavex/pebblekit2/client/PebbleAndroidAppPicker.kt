/*
 * Lists the packages whose services handle the send-to-watch action and records the user's pick
 * under "selected_app" in a private preferences file. The list is read fresh on each call. The
 * pick is read back by anything that opens the same file.
 */
package io.beldavex.pebblekit2.client

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds the installed watch companion apps and keeps the one the user chose in the app's
 * SharedPreferences.
 */
class PebbleAndroidAppPicker(private val context: Context) {
    /**
     * The packages that have a service for the companion app's action, in the package manager's order.
     */
    fun getAllEligibleApps(): List<String> =
        context.packageManager.queryIntentServices(Intent("io.beldavex.pebblekit2.SEND_DATA_TO_WATCH"), 0)
            .map { it.serviceInfo.packageName }
            .distinct()

    /**
     * Stores [packageName] as the chosen app; null clears the choice.
     */
    suspend fun selectApp(packageName: String?) {
        // commit() writes synchronously and blocks, so it runs on the IO dispatcher; selectApp
        // returns only after the write, and putString with null removes the key.
        withContext(Dispatchers.IO) {
            context.getSharedPreferences("io.beldavex.pebblekit2.client", Context.MODE_PRIVATE).edit()
                .putString("selected_app", packageName)
                .commit()
        }
    }
}
