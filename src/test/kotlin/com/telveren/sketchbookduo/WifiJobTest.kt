package com.telveren.sketchbookduo

import android.content.Context
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.telveren.sketchbookduo.stubs.Mb3StandIn
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: the main screen's Wi‑Fi parts on the device's Wi‑Fi. */
@RunWith(RobolectricTestRunner::class)
class WifiJobTest {
    @get:Rule(order = 0)
    val known = ComponentActivityKnown()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val device = Mb3StandIn()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun stopDevice() = device.close()

    private fun wifiLabelColor(): Color {
        val results = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText("Wi-Fi").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style.color
    }

    @Test
    fun onTheDeviceWifiTheButtonTurnsGreenAndTheBannersShow() {
        setWifi("MB3-01", validated = false)
        val permission = mutableStateOf(true)
        val manager = MB3ConnectionManager(context, device.port, "127.0.0.1", "127.0.0.1")
        rule.setContent { MainScreenHost(manager, GridScreenViewModel(), permission) }
        assertEquals(Color(0xFF00E676), wifiLabelColor())
        rule.onNodeWithText("Connected to the MB3 / PM2 Wi‑Fi").assertExists()
        rule.onNodeWithText("Connected to MB3-01").assertExists()

        rule.onNodeWithText("Wi-Fi").performClick()
        rule.onNodeWithText("Refreshing Wi‑Fi… (MB3-01)").assertExists()

        rule.onNodeWithText("Wi-Fi").performTouchInput { longClick() }
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)

        permission.value = false
        rule.onNodeWithText("Wi-Fi").performClick()
        rule.onNodeWithText("Enable Location permission to detect MB3 / PM2 Wi‑Fi").assertExists()
    }

    @Test
    fun offTheDeviceWifiTheButtonIsGreyAndTheErrorBannerShows() {
        setWifi("HomeNet", validated = true)
        val manager = MB3ConnectionManager(context, device.port, "127.0.0.1", "127.0.0.1")
        rule.setContent { MainScreenHost(manager, GridScreenViewModel(), mutableStateOf(true)) }
        assertEquals(Color(0xFFB0B0B0), wifiLabelColor())
        rule.onNodeWithText("The phone is not on the MB3 / PM2 Wi‑Fi").assertExists()
    }
}
