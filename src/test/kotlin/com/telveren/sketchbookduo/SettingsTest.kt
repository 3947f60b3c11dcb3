/*
 * Opens SETTINGS on the main screen under a home Wi‑Fi, so no device connection is involved. It
 * checks that picking a grid size retitles the grid, moves items and closes the panel, and that
 * the panel closes on a long drag or a tap outside.
 */
package com.telveren.sketchbookduo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: SETTINGS on the main screen, as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val wifi = HomeWifi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickingAGridSizeRetitlesRescalesAndClosesThePanel() {
        val vm = rule.mainScreen()
        lateinit var inside: TextItem
        lateinit var outside: TextItem
        rule.runOnUiThread {
            inside = vm.addTextItemAt(16.5f, 7.5f)
            // clampToGrid = false lets this item start beyond the 33 columns.
            outside = vm.addTextItemAt(40f, 7.5f, clampToGrid = false)
        }
        rule.onNodeWithText("SETTINGS").performClick()
        rule.onNodeWithText("Version 1.0").assertExists()
        rule.onNodeWithText("15×15").performClick()
        // The "Settings" title is gone, so the panel closed, while "15×15" stays as the grid's new
        // title.
        rule.onNodeWithText("Settings").assertDoesNotExist()
        rule.onNodeWithText("15×15").assertExists()
        // Worked numbers: inside x 16.5 of 33 becomes 7.5, as 16.5 × 15 / 33; outside x 40 ends at
        // 15, the new width; y 7.5 stays, since both grids are 15 high.
        assertEquals(listOf(7.5f, 7.5f, 15f, 7.5f), listOf(inside.x.value, inside.y.value, outside.x.value, outside.y.value))
    }

    @Test
    fun panelClosesOnALongDragDownOrATapOutsideButNotOnAShortDrag() {
        rule.mainScreen()
        // Converts dp to pixels so the drag lengths below hold at any density.
        val dp = rule.density.density
        rule.onNodeWithText("SETTINGS").performClick()
        // A 40 dp drag leaves the panel open, while the 200 dp drag below closes it.
        rule.onNodeWithText("Settings").performTouchInput { swipeDown(centerY, centerY + 40 * dp) }
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText("Settings").performTouchInput { swipeDown(centerY, centerY + 200 * dp) }
        rule.onNodeWithText("Settings").assertDoesNotExist()
        rule.onNodeWithText("SETTINGS").performClick()
        // "33×15" matches more than once while the panel is open; clicking the first match must
        // close the panel without picking a size.
        rule.onAllNodesWithText("33×15")[0].performClick()
        rule.onNodeWithText("Settings").assertDoesNotExist()
    }
}
