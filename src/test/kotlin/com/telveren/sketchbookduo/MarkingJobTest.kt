package com.telveren.sketchbookduo

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11 and 12 (and 8 through the screen): MARKING → Send / Origin to the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class MarkingJobTest {
    /**
     * Unlike WifiJobTest's rule, this one grants fine location before the activity starts.
     */
    @get:Rule(order = 0)
    val wifi = OnDeviceWifi(granted = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val device get() = wifi.device
    private lateinit var vm: GridScreenViewModel

    @Before
    fun showMainScreen() {
        vm = rule.mainScreen()
    }

    /**
     * Reopens the MARKING menu on each call, so one test can press its buttons several times.
     */
    private fun marking(button: String) {
        rule.onNodeWithText("MARKING").performClick()
        rule.onNodeWithContentDescription(button).performClick()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(8000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sendIsBlockedPastTheGridElseTheStmReachesTheDeviceWithPause() {
        lateinit var item: TextItem
        // At y 0.5 the screen reports the item as outside the grid, and nothing reaches the
        // device.
        rule.runOnUiThread { item = vm.addTextItemAt(2f, 0.5f, "AB") }
        marking("Send")
        rule.onNodeWithText("An item is outside the grid: move it inside to send").assertExists()
        assertTrue(device.payloads.isEmpty())

        rule.runOnUiThread { item.setY(8f) }
        rule.onNodeWithText("SETTINGS").performClick()
        // onNode demands exactly one toggleable node; turning it on matches the pauseEnabled =
        // true payload expected below.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("A").performClick()
        marking("Send")
        waitForText("Marking data sent (ACK)")
        // Payloads hold only data sent after an acknowledged @f_wfile, byte for byte, so equality
        // also proves nothing else was sent.
        val stm = StmGenerator.generate(listOf(item), pauseEnabled = true)
        assertEquals(listOf(stm), device.payloads)
        assertTrue(stm.contains(",I,x2.000,"))

        device.refused += "payload"
        marking("Send")
        waitForText("Marking data refused (NAK)")
    }

    @Test
    fun originStopsThenHomesAndReportsTheAnswer() {
        marking("Origin")
        waitForText("Origin successful")
        // @inf000 gets a version line, not @ACK, so it is left out before the order is compared.
        val commands = device.received.filter { it != "@inf000" }
        assertEquals(listOf("@stop000", "@home"), commands)

        device.refused += "@stop000"
        marking("Origin")
        waitForText("MB3 returned @NAK for @stop000")
        // Still one @home, from the first Origin: after the refused @stop000, no @home is sent.
        assertEquals(1, device.received.count { it == "@home" })
    }
}
