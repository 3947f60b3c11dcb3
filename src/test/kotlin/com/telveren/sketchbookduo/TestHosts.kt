package com.telveren.sketchbookduo

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telveren.sketchbookduo.stubs.Mb3StandIn
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Sets Robolectric's Wi‑Fi network: its SSID (null: unreadable) and whether it is validated, as a
 * home Wi‑Fi with internet is. Robolectric's own default is an unvalidated Wi‑Fi with no SSID,
 * which the app takes for the device's Wi‑Fi.
 */
fun setWifi(ssid: String?, validated: Boolean) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // This takes Robolectric's first Wi‑Fi network and throws if there is none.
    val wifi = cm.allNetworks.first { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(wifi, caps)
    val info = ShadowWifiInfo.newInstance()
    // With a null SSID, none is set, so the SSID cannot be read.
    if (ssid != null) shadowOf(info).setSSID(ssid)
    shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}

/** Runs before the activity starts: a home Wi‑Fi, so MainActivity's manager never dials out. */
class HomeWifi : ExternalResource() {
    override fun before() = setWifi("Home", validated = true)
}

/** Lets createComposeRule start ComponentActivity: library manifests are not merged here. */
class ComponentActivityKnown : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/**
 * Runs before the activity starts: the MB3-01 Wi‑Fi, location granted or not, and the app's own
 * manager pointed at the stand-in device through the `mb3.host` / `mb3.port` setting.
 */
class OnDeviceWifi(private val granted: Boolean) : ExternalResource() {
    lateinit var device: Mb3StandIn

    override fun before() {
        device = Mb3StandIn()
        // These properties must be set before the activity starts, or MainActivity's manager will
        // not see them.
        System.setProperty("mb3.host", "127.0.0.1")
        System.setProperty("mb3.port", device.port.toString())
        setWifi("MB3-01", validated = false)
        if (granted) shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun after() {
        System.clearProperty("mb3.host")
        System.clearProperty("mb3.port")
        device.close()
    }
}

/** The main screen's grid on screen: its top-left corner and cell size in pixels. */
class Grid(private val rule: ComposeTestRule, val title: String, cols: Int) {
    /**
     * The bounds are read once, so the grid must already be on screen when a Grid is built.
     */
    private val titleBounds = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot
    private val pad = 16 * rule.density.density
    /**
     * The grid is the title's width less 16 dp of padding on each side, split into cols cells.
     */
    val cell = (titleBounds.width - 2 * pad) / cols

    /** Taps the grid at (x, y) in cells. */
    fun tap(x: Float, y: Float) {
        // The grid starts below the title, after a 2 dp gap and the padding. The click is sent to
        // the title node with an offset that reaches past its bounds.
        rule.onNodeWithText(title).performTouchInput { click(Offset(pad + x * cell, titleBounds.height + 2 * rule.density.density + pad + y * cell)) }
    }
}

/** A text field of the editor, found by its label. */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Waits out the start screen of a MainActivity rule and returns the grid's view model. */
fun AndroidComposeTestRule<*, MainActivity>.mainScreen(): GridScreenViewModel {
    // 2100 ms gets past the start screen.
    mainClock.advanceTimeBy(2100)
    // The view model is scoped to the activity, so this is the same instance the screen uses.
    return ViewModelProvider(activity)[GridScreenViewModel::class.java]
}
