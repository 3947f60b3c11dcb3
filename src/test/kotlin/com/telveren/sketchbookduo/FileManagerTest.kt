/*
 * Checks FileManager's file rules directly against the Robolectric app's filesDir, with no UI. The
 * tests cover the save, override and load round trip, listing, rename and delete, a broken file,
 * and name sanitizing. The item helper gives every field a distinct value, so a toData comparison
 * fails if any field is lost on the way to disk and back.
 */
package com.telveren.sketchbookduo

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The file rules the file manager rests on. */
@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each field gets a different value, so a field swapped or dropped in the saved data shows up
     * as a mismatch.
     */
    private fun item(text: String) =
        TextItem(text = text, x = 1.5f, y = 2f, height = 3f, angle = 4f, spacing = 5f, widthPercentage = 0.7f, force = 8, quality = 9, font = "F3")

    @Test
    fun saveRefusesAnExistingNameOverrideReplacesAndLoadKeepsEveryValue() {
        val first = item("A")
        assertTrue(FileManager.saveTextItems(context, listOf(first), "art"))
        // "art" and "art.bppg" name the same file, so the second save is refused and the first
        // item stays on disk.
        assertFalse(FileManager.saveTextItems(context, listOf(item("B")), "art.bppg"))
        // toData compares every value of the item, not only its text.
        assertEquals(first.toData(), FileManager.loadTextItems(context, "art")!!.single().toData())
        // overrideTextItems replaces the file's content, and the file can be loaded by either form
        // of its name.
        assertTrue(FileManager.overrideTextItems(context, listOf(item("C"), item("D")), "art"))
        assertEquals(listOf("C", "D"), FileManager.loadTextItems(context, "art.bppg")!!.map { it.text.value })
    }

    @Test
    fun renameDeleteAndListSeeOnlyBppgFiles() {
        FileManager.saveTextItems(context, listOf(item("A")), "b")
        FileManager.saveTextItems(context, listOf(item("A")), "a")
        // A file without the .bppg extension must not appear in the list.
        File(context.filesDir, "notes.txt").writeText("x")
        // Names are listed without their extension and sorted here, so the check does not depend
        // on listing order.
        assertEquals(listOf("a", "b"), FileManager.listSavedFiles(context).sorted())
        assertTrue(FileManager.renameFile(context, "a", "c.bppg"))
        // Renaming a file that does not exist returns false.
        assertFalse(FileManager.renameFile(context, "missing", "d"))
        assertTrue(FileManager.deleteFile(context, "b"))
        assertEquals(listOf("c"), FileManager.listSavedFiles(context))
    }

    @Test
    fun brokenFileLoadsNothingAndLeavesTheItems() {
        // Invalid JSON makes loadTextItems return null rather than throw.
        File(context.filesDir, "broken.bppg").writeText("{not json")
        assertNull(FileManager.loadTextItems(context, "broken"))
        val items = mutableStateListOf(item("keep"))
        val showFileManager = mutableStateOf(true)
        val banner = mutableStateOf<String?>(null)
        // Dispatchers.Unconfined starts any launched coroutine at once on this thread, so the
        // asserts below see its result. The items stay as they were, no banner is set, and the
        // sheet is still closed.
        LoadFileAction(context, items, mutableStateOf(true), mutableStateOf(null), CoroutineScope(Dispatchers.Unconfined), mutableStateOf(false), banner, showFileManager)("broken")
        assertEquals(listOf("keep"), items.map { it.text.value })
        assertNull(banner.value)
        assertFalse(showFileManager.value)
    }

    @Test
    fun namesAreSanitized() {
        // Surrounding spaces are trimmed and one trailing ".bppg" is removed; "a.bppg.bppg" keeps
        // one copy.
        assertEquals("art", sanitizeBaseName("  art.bppg "))
        assertEquals("a.bppg", sanitizeBaseName("a.bppg.bppg"))
        // "/", ":" and "?" are each replaced by "_".
        assertEquals("a_b_c_d", FileManager.sanitizeFileName("a/b:c?d"))
        assertEquals("Sketch.bppg", FileManager.getDefaultFileName())
    }
}
