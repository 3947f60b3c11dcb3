package com.telveren.sketchbookduo

import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: the main screen's Wi‑Fi parts, from MainActivity's start on the device's Wi‑Fi. */
@RunWith(RobolectricTestRunner::class)
class WifiJobTest {
    @get:Rule(order = 0)
    val wifi = OnDeviceWifi(granted = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The color is read from layout, not pixels: the GetTextLayoutResult action fills the list,
     * and single() needs exactly one result.
     */
    private fun wifiLabelColor(): Color {
        val results = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText("Wi-Fi").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style.color
    }

    @Test
    fun onTheDeviceWifiTheButtonIsGreenAndTheBannersFollowTheGrantAndTheNetwork() {
        rule.mainScreen()
        val noLocation = "Enable Location permission to detect MB3 / PM2 Wi‑Fi"
        // The label is green even before location is granted.
        assertEquals(Color(0xFF00E676), wifiLabelColor())
        rule.onNodeWithText("Connected to the MB3 / PM2 Wi‑Fi").assertExists()
        rule.onNodeWithText(noLocation).assertExists()
        // After 4100 ms the location banner hides, and a click on Wi‑Fi brings it back while the
        // grant is still missing.
        rule.mainClock.advanceTimeBy(4100)
        rule.onNodeWithText(noLocation).assertDoesNotExist()
        rule.onNodeWithText("Wi-Fi").performClick()
        rule.onNodeWithText(noLocation).assertExists()

        val request = shadowOf(rule.activity).lastRequestedPermission
        // No dialog answers the request here, so the grant is set on the shadow and the result is
        // delivered by hand with the recorded request code.
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted) }
        // With the grant in place, the banner names the network's SSID.
        rule.onNodeWithText("Connected to MB3-01").assertExists()

        rule.onNodeWithText("Wi-Fi").performClick()
        rule.onNodeWithText("Refreshing Wi‑Fi… (MB3-01)").assertExists()

        // A long press opens the system Wi‑Fi settings instead of refreshing.
        rule.onNodeWithText("Wi-Fi").performTouchInput { longClick() }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)

        // A validated network not named MB3 or PM2 turns the label grey on the next refresh.
        setWifi("HomeNet", validated = true)
        rule.onNodeWithText("Wi-Fi").performClick()
        assertEquals(Color(0xFFB0B0B0), wifiLabelColor())
        rule.onNodeWithText("The phone is not on the MB3 / PM2 Wi‑Fi").assertExists()
    }
}
