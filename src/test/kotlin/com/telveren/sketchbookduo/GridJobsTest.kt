/*
 * Exercises the grid on the main screen through MainActivity: tapping to add an item, editing its
 * fields, closing the editor in portrait and landscape, confirmed removal, dragging, and deleting
 * everything. The Grid helper turns cell coordinates into taps on the 33×15 grid. The item's drawn
 * letters are found by text, so tapping "X", a letter of the default "TEXT", reopens its editor.
 * Results are checked through vm.textItems rather than on screen.
 */
package com.telveren.sketchbookduo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 2–6 on the main screen, as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class GridJobsTest {
    /**
     * The Wi‑Fi rule runs before the activity rule starts the activity.
     */
    @get:Rule(order = 0)
    val wifi = HomeWifi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
    private lateinit var grid: Grid

    @Before
    fun openMain() {
        vm = rule.mainScreen()
        // The helper is built from the grid's label and column count.
        grid = Grid(rule, "33×15", 33)
    }

    /** Adds an item by a tap on the grid and closes the editor that opens on it. */
    private fun addItem(): TextItem {
        // The tap lands at a cell centre, and the editor it opens is closed so each test starts
        // from a plain grid.
        grid.tap(6.5f, 10.5f)
        rule.onNodeWithText("Done").performClick()
        return vm.textItems.single()
    }

    @Test
    fun tapOnEmptySpotAddsTextItemThereAndOpensEditor() {
        grid.tap(6.5f, 10.5f)
        val item = vm.textItems.single()
        assertEquals("TEXT", item.text.value)
        // The 0.05 tolerance allows for rounding between pixels and cells.
        assertEquals(6.5f, item.x.value, 0.05f)
        assertEquals(10.5f, item.y.value, 0.05f)
        rule.onNodeWithText("Parameters").assertExists()
        rule.onNode(isDialog()).assertExists()
    }

    @Test
    fun editorFieldsChangeTheItemAndDoneCloses() {
        val item = addItem()
        rule.onNodeWithText("X").performClick()
        // Tapping an existing item opens its editor without adding a second item.
        assertEquals(1, vm.textItems.size)
        rule.field("Text").performTextReplacement("AB")
        rule.field("X").performTextReplacement("3.5")
        // "abc" does not parse, so y stays at 10.5, and the empty Quality keeps its default of 50,
        // as the expected list below shows.
        rule.field("Y").performTextReplacement("abc")
        rule.field("Height").performTextReplacement("2")
        rule.field("Width %").performTextReplacement("0.9")
        rule.field("Spacing").performTextReplacement("1.5")
        rule.field("Force").performTextReplacement("70")
        rule.field("Quality").performTextReplacement("")
        rule.field("Font").performTextReplacement("F2")
        assertEquals(listOf<Any>("AB", 3.5f, 10.5f, 2f, 0.9f, 1.5f, 70, 50, "F2"), with(item) {
            listOf(text.value, x.value, y.value, height.value, widthPercentage.value, spacing.value, force.value, quality.value, font.value)
        })
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Parameters").assertDoesNotExist()
        // After Done, the letters of the new text "AB" are drawn on the grid.
        rule.onNodeWithText("B").assertExists()
    }

    @Test
    fun scrimClosesThePortraitDialog() {
        addItem()
        rule.onNodeWithText("X").performClick()
        // A click 20 px below the top of the dialog window lands on the backdrop outside the
        // editor, which closes the editor and keeps the item.
        rule.onNode(isDialog()).performTouchInput { click(Offset(centerX, 20f)) }
        rule.onNodeWithText("Parameters").assertDoesNotExist()
        assertEquals(1, vm.textItems.size)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsTheSidePanelAndItsScrimCloses() {
        grid = Grid(rule, "33×15", 33)
        grid.tap(1.5f, 6.5f)
        rule.onNodeWithText("Parameters").assertExists()
        // In landscape the editor opens as a side panel, not a dialog.
        rule.onNode(isDialog()).assertDoesNotExist()
        // A click near the corner of the grid closes the side panel.
        rule.onNodeWithText("33×15").performTouchInput { click(Offset(20f, 20f)) }
        rule.onNodeWithText("Parameters").assertDoesNotExist()
    }

    @Test
    fun removeAsksFirstCancelKeepsAndRemoveTakesTheItemOff() {
        addItem()
        rule.onNodeWithText("X").performClick()
        rule.onNodeWithText("Remove").performScrollTo().performClick()
        rule.onNodeWithText("Remove this item?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(1, vm.textItems.size)
        rule.onNodeWithText("Parameters").assertExists()
        rule.onNodeWithText("Remove").performScrollTo().performClick()
        // Index 1 is the dialog's confirm button; index 0 is the editor's own Remove.
        rule.onAllNodesWithText("Remove")[1].performClick()
        assertTrue(vm.textItems.isEmpty())
        rule.onNodeWithText("Parameters").assertDoesNotExist()
    }

    @Test
    fun dragMovesTheItemByTheDraggedCells() {
        val item = addItem()
        rule.onNodeWithText("X").performTouchInput {
            down(center)
            // Four moves of half a cell right and a quarter cell up add up to 2 cells right and 1
            // cell up, so 6.5 becomes 8.5 and 10.5 becomes 9.5.
            repeat(4) { moveBy(Offset(grid.cell / 2, -grid.cell / 4)) }
            up()
        }
        assertEquals(8.5f, item.x.value, 0.05f)
        assertEquals(9.5f, item.y.value, 0.05f)
        assertEquals(1, vm.textItems.size)
    }

    @Test
    fun deleteAllEmptiesTheGrid() {
        addItem()
        // The second item is placed at the far edge of the grid.
        grid.tap(20.5f, 14.5f)
        rule.onNodeWithText("Done").performClick()
        assertEquals(2, vm.textItems.size)
        rule.onNodeWithText("EDIT").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        assertTrue(vm.textItems.isEmpty())
        rule.onNodeWithText("X").assertDoesNotExist()
    }
}
