/*
 * Opens the system Wi‑Fi settings screen. runCatching discards any exception from startActivity,
 * so a failure gives no feedback.
 */
package com.telveren.sketchbookduo

import android.content.Context
import android.content.Intent
import android.provider.Settings

internal class OpenWifiSettings(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
    }
}
