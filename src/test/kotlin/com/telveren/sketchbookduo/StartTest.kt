/*
 * Launches MainActivity on a paused clock and checks the logo start screen. After 2100 ms it
 * checks the main screen's 33×15 grid title and menu labels. It also checks that the activity
 * asked for fine location.
 */
package com.telveren.sketchbookduo

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val wifi = HomeWifi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startScreenThenMainScreenAndPermissionRequest() {
        // With autoAdvance off, the start screen stays until time is advanced by hand.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("App Logo").assertExists()
        rule.mainClock.advanceTimeBy(2100)
        rule.onNodeWithText("33×15").assertExists()
        for (label in listOf("FILE", "EDIT", "MARKING", "SETTINGS", "Wi-Fi")) rule.onNodeWithText(label).assertExists()
        // Robolectric's activity shadow records the last permission request.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
