/*
 * Tests the public composables and the view model outside MainActivity using a bare compose rule,
 * with ComponentActivityKnown applied first. ACGridView is placed in a box of known size so the
 * size of one cell in pixels is known, and taps and drags are given in cells.
 * GridItemGestureHandler is fed raw gestures, the rulers' labels are read from semantics, and the
 * view model's clamping and removal by id are checked.
 */
package com.telveren.sketchbookduo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import com.telveren.sketchbookduo.ui.grid.GridItemGestureHandler
import com.telveren.sketchbookduo.ui.grid.GridKind
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import com.telveren.sketchbookduo.ui.grid.LeftRuler
import com.telveren.sketchbookduo.ui.grid.TopRuler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: the public parts a caller places itself. */
@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    @get:Rule(order = 0)
    val known = ComponentActivityKnown()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private fun item(x: Float, y: Float) =
        TextItem(text = "AB", x = x, y = y, height = 1f, angle = 0f, spacing = 1f, widthPercentage = 0.6f, force = 50, quality = 50, font = "F1")

    @Test
    fun acGridViewReportsCellTapsItemTapsAndDragsInCells() {
        val item = item(2f, 2f)
        val events = mutableListOf<String>()
        val moves = mutableListOf<Offset>()
        rule.setContent {
            // 297 dp across 33 columns and 135 dp down 15 rows make each cell 9 dp, which gives
            // cell = 9 × density in pixels.
            Box(Modifier.size(297.dp, 135.dp)) {
                ACGridView(
                    GridKind.C33x15, listOf(item),
                    onGridTap = { x, y -> events += "grid %.1f,%.1f".format(x, y) },
                    onItemTap = { events += "item ${it.text.value}" },
                    onItemMove = { it, x, y -> it.setX(x); it.setY(y); moves += Offset(x, y) },
                )
            }
        }
        val cell = 9 * rule.density.density
        rule.onRoot().performTouchInput { click(Offset(20.5f * cell, 7.5f * cell)) }
        // The tap at cell (20.5, 7.5) comes back as grid coordinates, printed to one decimal.
        assertEquals(listOf("grid 20.5,7.5"), events)
        events.clear()
        // A point 0.2 cells inside the item at (2, 2) reports an item tap instead of a grid tap.
        rule.onRoot().performTouchInput { click(Offset(2.2f * cell, 2.2f * cell)) }
        assertEquals(listOf("item AB"), events)
        events.clear()
        // Each drag presses 0.2 cells inside the item, moves 3 cells right, and then moves 1 cell
        // right and 1 cell up.
        val drag = { at: Offset ->
            rule.onRoot().performTouchInput {
                down(Offset((at.x + 0.2f) * cell, (at.y + 0.2f) * cell))
                moveBy(Offset(3 * cell, 0f))
                moveBy(Offset(cell, -cell))
                up()
            }
        }
        drag(Offset(2f, 2f))
        val (before, after) = moves.takeLast(2)
        // The last step's change is (1, −1), which shows that moves are reported in cells, not
        // pixels.
        assertEquals(1f, after.x - before.x, 0.001f)
        assertEquals(-1f, after.y - before.y, 0.001f)
        assertEquals(listOf("item AB", "item AB"), events)
        // A second drag goes on from where the first one left the item.
        drag(after)
        // The first drag took x from 2 to about 6. The second starts from there and adds the same
        // 4 cells, so 10 − 6 equals 6 − 2.
        assertEquals(after.x - 2f, moves.last().x - after.x, 0.001f)
    }

    @Test
    fun acGridViewTapFindsAnItemInAListPassedLater() {
        val items = mutableStateOf(emptyList<TextItem>())
        val events = mutableListOf<String>()
        rule.setContent {
            Box(Modifier.size(300.dp)) {
                // 300 dp over 15 cells makes each cell 20 dp.
                ACGridView(GridKind.C15x15, items.value, onGridTap = { _, _ -> events += "grid" }, onItemTap = { events += "item" })
            }
        }
        // In the item's cell but left of and above its own box.
        val tap = { rule.onRoot().performTouchInput { click(Offset(3.1f * 20 * rule.density.density, 3.1f * 20 * rule.density.density)) } }
        // With no items, the tap is a grid tap. Once an item at (3.6, 3.6) is passed in, the same
        // tap in cell 3 finds that item, so the lookup uses the current list.
        tap()
        items.value = listOf(item(3.6f, 3.6f))
        tap()
        assertEquals(listOf("grid", "item"), events)
    }

    @Test
    fun gridItemGestureTapsOnAPressButNotAfterADrag() {
        val item = item(2f, 2f)
        var taps = 0
        var moves = 0
        rule.setContent {
            Box(Modifier.size(200.dp).pointerInput(Unit) {
                val handler = GridItemGestureHandler(
                    mutableStateOf(false), item, { taps++ }, mutableStateOf(null), mutableStateOf(2f), mutableStateOf(2f),
                    10f, GridKind.C15x15, { _, _, _ -> moves++ },
                )
                // awaitEachGesture runs the handler once for each gesture, from press to release.
                awaitEachGesture { with(handler) { invoke() } }
            })
        }
        rule.onRoot().performTouchInput { swipeRight() }
        // A swipe moves the item but gives no tap, while a plain click gives exactly one tap.
        assertEquals(0, taps)
        assertTrue(moves > 0)
        rule.onRoot().performTouchInput { click() }
        assertEquals(1, taps)
    }

    @Test
    fun acGridViewWithNoSpaceDrawsAnEmptyBox() {
        rule.setContent { Box(Modifier.size(0.dp)) { ACGridView(GridKind.C15x15, listOf(item(1f, 1f))) } }
        // With zero size, no clickable node is created.
        assertTrue(rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun rulersLabelEveryStepAndTheLast() {
        rule.setContent {
            TopRuler(cols = 40, totalWidth = 400.dp)
            LeftRuler(rows = 15, totalHeight = 150.dp)
        }
        val labels = rule.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text.toInt() }
        // The top ruler labels every odd column from 1 to 39 plus the last, 40, and the left ruler
        // labels every row from 1 to 15. Top labels come first because the top ruler is composed
        // first.
        val top = (1..39 step 2).toList() + 40
        val left = (1..15).toList()
        assertEquals(top + left, labels)
    }

    @Test
    fun viewModelClampsUnlessToldAndRemovesEveryItemWithTheId() {
        val vm = GridScreenViewModel()
        val clamped = vm.addTextItemAt(-3f, 40f)
        val free = vm.addTextItemAt(40f, -1f, clampToGrid = false)
        // x of −3 is clamped to 0 and y of 40 to 15, while clampToGrid = false keeps (40, −1) as
        // given.
        assertEquals(listOf(0f, 15f, 40f, -1f), listOf(clamped.x.value, clamped.y.value, free.x.value, free.y.value))
        val twice = item(1f, 1f)
        vm.addTextItem(twice)
        vm.addTextItem(twice)
        // The same item is added twice, and removing it by id takes off both copies.
        vm.removeTextItem(twice.id)
        assertEquals(listOf(clamped, free), vm.textItems.toList())
    }
}
