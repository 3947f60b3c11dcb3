/*
 * Drives the local file sheet through the real MainActivity UI under Robolectric, with the
 * HomeWifi rule applied before the activity rule launches the activity. Every test starts with two
 * items on the main screen. The tests then save, clear, open, overwrite, rename and delete through
 * taps, and check both the screen and the files that FileManager sees. Wherever the file list
 * should change, the tests poll with waitUntil for up to 5 seconds instead of asserting right
 * after a tap.
 */
package com.telveren.sketchbookduo

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 9: FILE → Local on the main screen, as MainActivity joins it. */
@RunWith(RobolectricTestRunner::class)
class FileManagerJobTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so the Wi‑Fi setup is in place before
     * MainActivity starts.
     */
    @get:Rule(order = 0)
    val wifi = HomeWifi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var vm: GridScreenViewModel

    @Before
    fun openMain() {
        // mainScreen gives the GridScreenViewModel that the screen under test uses.
        vm = rule.mainScreen()
        // The items are added on the UI thread because they change Compose state that the UI
        // reads.
        rule.runOnUiThread {
            vm.addTextItemAt(3f, 9f, "AB")
            vm.addTextItemAt(20f, 12f, "CD")
        }
    }

    /**
     * Opens the sheet by tapping FILE and then the Local button.
     */
    private fun openSheet() {
        rule.onNodeWithText("FILE").performClick()
        rule.onNodeWithContentDescription("Local").performClick()
    }

    /**
     * Saves through the New file dialog, typing the name into the only editable field.
     */
    private fun saveAs(name: String) {
        rule.onNodeWithContentDescription("New file").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(name)
        rule.onNodeWithText("OK").performClick()
    }

    /**
     * Waits until a node with that text exists; with present = false it waits until the node is
     * gone.
     */
    private fun waitForRow(name: String, present: Boolean = true) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun saveClearAndOpenBringsTheItemsBack() {
        openSheet()
        // Before any save, the sheet shows its empty-list text.
        rule.onNodeWithText("No saved files").assertExists()
        saveAs("mine")
        waitForRow("mine")
        rule.onNodeWithContentDescription("Close").performClick()
        rule.onNodeWithText("EDIT").performClick()
        // EDIT and then Delete clear every item, so the later load is shown to bring the items
        // back.
        rule.onNodeWithContentDescription("Delete").performClick()
        assertTrue(vm.textItems.isEmpty())
        openSheet()
        waitForRow("mine")
        rule.onNodeWithText("mine").performClick()
        rule.onNodeWithText("Open").performClick()
        // The loaded items keep both their order and their x values.
        assertEquals(listOf("AB" to 3f, "CD" to 20f), vm.textItems.map { it.text.value to it.x.value })
        rule.onNodeWithText("Loaded 2 items").assertExists()
        // A successful open closes the sheet, so its "Files" title is gone.
        rule.onNodeWithText("Files").assertDoesNotExist()
    }

    @Test
    fun emptyNameDefaultsAndOverwriteRenameDeleteFollowTheList() {
        openSheet()
        // The time is taken in whole seconds. A blank name saves as "Sketch_" followed by epoch
        // seconds, so if before is 1000 the name must lie between Sketch_1000 and Sketch_1005.
        val before = System.currentTimeMillis() / 1000
        saveAs("")
        // This polls the files on disk rather than the UI row, so it does not depend on the sheet
        // refreshing.
        rule.waitUntil(5000) { FileManager.listSavedFiles(rule.activity).isNotEmpty() }
        val saved = FileManager.listSavedFiles(rule.activity).single()
        assertTrue(saved, saved.removePrefix("Sketch_").toLong() in before..before + 5)
        waitForRow(saved)

        // Dropping the second item means an overwrite must leave exactly one item in the saved
        // file.
        rule.runOnUiThread { vm.textItems.removeAt(1) }
        rule.onNodeWithText(saved).performClick()
        rule.onNodeWithText("Overwrite").performClick()
        rule.waitUntil(5000) { FileManager.loadTextItems(rule.activity, saved)?.size == 1 }

        rule.onNodeWithText(saved).performClick()
        rule.onNodeWithText("Rename").performClick()
        // The matcher picks the editable field prefilled with the old name.
        rule.onNode(hasSetTextAction() and hasText(saved)).performTextReplacement("renamed")
        rule.onNodeWithText("OK").performClick()
        waitForRow(saved, present = false)
        rule.onNodeWithText("renamed").assertExists()

        rule.onNodeWithText("renamed").performClick()
        rule.onNodeWithText("Delete").performClick()
        // The test waits for the empty-list text and then checks that the disk holds no file
        // either.
        waitForRow("No saved files")
        assertTrue(FileManager.listSavedFiles(rule.activity).isEmpty())
    }
}
