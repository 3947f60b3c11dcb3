/*
 * Saves, loads, lists, renames and deletes lists of TextItem as JSON files ending in .bppg inside
 * the app's internal files directory. Every method that resolves a file from a name strips one
 * trailing .bppg and appends it again, so "Sketch" and "Sketch.bppg" address the same file. Items
 * pass through TextItemData and kotlinx Json in both directions. Caught exceptions are printed and
 * returned as false, null or an empty list rather than thrown.
 */
package com.telveren.sketchbookduo

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

object FileManager {
    private const val EXTENSION = ".bppg"
    /**
     * Public copy of the extension, dot included; listSavedFiles drops the dot before comparing,
     * because File.extension has none.
     */
    const val FILE_EXTENSION = EXTENSION

    /** The base name for a file saved without a name, with the extension. */
    fun getDefaultFileName(): String = "Sketch$EXTENSION"

    /** Makes a base name safe as one file name: path separators and reserved characters become "_". */
    fun sanitizeFileName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")

    /**
     * All paths resolve in this app-private directory, so files need no storage permission and are
     * not visible to other apps.
     */
    private fun documentsDirectory(context: Context): File {
        return context.filesDir
    }

    fun saveTextItems(
        context: Context,
        items: List<TextItem>,
        filename: String
    ): Boolean {
        val safeName = filename.removeSuffix(EXTENSION)
        val file = File(documentsDirectory(context), "$safeName$EXTENSION")

        // A save never replaces an existing sketch: it returns false with nothing written, and
        // overrideTextItems is the path that overwrites.
        if (file.exists()) {
            println("⚠️ File already exists: $filename")
            return false
        }

        return writeTextItems(items, file)
    }

    fun overrideTextItems(
        context: Context,
        items: List<TextItem>,
        filename: String
    ): Boolean {
        val safeName = filename.removeSuffix(EXTENSION)
        val file = File(documentsDirectory(context), "$safeName$EXTENSION")
        // File.writeText truncates any existing content, so the old items are fully replaced by
        // the new list.
        return writeTextItems(items, file)
    }

    fun loadTextItems(context: Context, filename: String): List<TextItem>? {
        val safeName = filename.removeSuffix(EXTENSION)
        val file = File(documentsDirectory(context), "$safeName$EXTENSION")
        return try {
            // A missing file and malformed JSON both throw here and both end as null, so a caller
            // cannot tell the two apart.
            val json = file.readText()
            val dataList = Json.decodeFromString<List<TextItemData>>(json)
            dataList.map { it.toTextItem() }
        } catch (e: Exception) {
            println("❌ Failed to load file '$filename': ${e.localizedMessage}")
            null
        }
    }

    fun deleteFile(context: Context, filename: String): Boolean {
        val safeName = filename.removeSuffix(EXTENSION)
        val file = File(documentsDirectory(context), "$safeName$EXTENSION")
        return try {
            // File.delete returns false for a file that does not exist instead of throwing, so the
            // catch covers only exceptions such as a security error.
            file.delete()
        } catch (e: Exception) {
            println("❌ Failed to delete '$filename': ${e.localizedMessage}")
            false
        }
    }

    fun renameFile(context: Context, oldName: String, newName: String): Boolean {
        val safeOldName = oldName.removeSuffix(EXTENSION)
        val safeNewName = newName.removeSuffix(EXTENSION)
        val oldFile = File(documentsDirectory(context), "$safeOldName$EXTENSION")
        val newFile = File(documentsDirectory(context), "$safeNewName$EXTENSION")
        return try {
            // renameTo reports most failures by returning false rather than throwing.
            oldFile.renameTo(newFile)
        } catch (e: Exception) {
            println("❌ Failed to rename '$oldName' to '$newName': ${e.localizedMessage}")
            false
        }
    }

    fun listSavedFiles(context: Context): List<String> {
        return try {
            // listFiles returns null when the directory cannot be read, which the elvis turns into
            // an empty list; the names come back without .bppg, in the form the other methods
            // accept.
            documentsDirectory(context).listFiles()
                ?.filter { it.extension == EXTENSION.removePrefix(".") }
                ?.map { it.nameWithoutExtension } ?: emptyList()
        } catch (e: Exception) {
            println("❌ Failed to list files: ${e.localizedMessage}")
            emptyList()
        }
    }

    // --- Internal helper ---

    private fun writeTextItems(items: List<TextItem>, file: File): Boolean {
        return try {
            // A conversion or encoding error is caught below, so the method returns false and
            // leaves the target file unwritten.
            val dataList = items.map { it.toData() }
            val json = Json.encodeToString(dataList)
            file.writeText(json)
            println("✅ File written: ${file.name}")
            true
        } catch (e: Exception) {
            println("❌ Write failed: ${e.localizedMessage}")
            false
        }
    }
}
