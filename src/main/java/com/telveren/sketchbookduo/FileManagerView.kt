/*
 * Shows a full-height bottom sheet that lists saved file names and lets the user create, open,
 * overwrite, rename or delete them through FileManager. The list lives in one remembered state
 * that is filled on the IO dispatcher when the sheet first composes and refilled the same way
 * after each create, overwrite, rename or delete. Tapping a row stores its name in selectedFile
 * and opens an options dialog. The Rename button there hands the name to the name prompt, which
 * Create also uses, and namePromptMode tells the confirm handler which FileManager call to make.
 * Hiding the sheet is left to the caller, who must set isPresented to false when onDismiss is
 * called.
 */
package com.telveren.sketchbookduo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bottom sheet for listing, creating, opening, overwriting, renaming and deleting saved files.
 * The new-file and overwrite actions write the caller's current `items`; the sheet and its two
 * dialogs each clear their own state when closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileManagerView(
    context: Context,
    isPresented: Boolean,
    onDismiss: () -> Unit,
    onLoad: (String) -> Unit,
    items: List<TextItem>,
    modifier: Modifier = Modifier
) {
    // Returning before any remember call means hiding the sheet drops all of its state and cancels
    // the scope below. Showing it again starts with empty fields and runs the load effect afresh.
    if (!isPresented) return
    
    // Coroutines launched here are tied to this composition, so a write or refresh still running
    // when isPresented turns false is cancelled.
    val scope = rememberCoroutineScope()
    // Starts empty, so the "no saved files" message is shown until the first listing arrives.
    val savedFiles = remember { mutableStateOf<List<String>>(emptyList()) }

    // Load files when the view appears
    LaunchedEffect(Unit) {
        savedFiles.value = withContext(Dispatchers.IO) {
            // Sorting is plain lexicographic String order, for example "b" and "a" come out as
            // "a", "b", with uppercase before lowercase.
            FileManager.listSavedFiles(context).sorted()
        }
    }

    val newFileName = remember { mutableStateOf("") }
    val showNamePrompt = remember { mutableStateOf(false) }
    // Shared by the Add button and the Rename option. The confirm handler reads it to choose
    // between writing a new file and renaming renameFrom.
    val namePromptMode = remember { mutableStateOf(NamePromptMode.Create) }
    // Set only by the Rename option and cleared whenever the name prompt closes by any path.
    val renameFrom = remember { mutableStateOf<String?>(null) }
    val selectedFile = remember { mutableStateOf<String?>(null) }
    // The options dialog is shown from this flag, while selectedFile names the file it acts on.
    val showFileOptions = remember { mutableStateOf(false) }

    // Skipping the partially expanded state opens the sheet straight to full height, matching
    // fillMaxHeight below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping the sheet away or tapping the scrim calls the caller's onDismiss, the same callback
    // as the close button.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier.fillMaxHeight(),
        sheetState = sheetState
    ) {
        // The Scaffold supplies the top bar, and innerPadding keeps the list below it.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.file_manager_title)) },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                namePromptMode.value = NamePromptMode.Create
                                newFileName.value = "" // Will be set to default in onConfirm if empty
                                showNamePrompt.value = true
                            }
                        ) {
                            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.file_manager_new_file))
                        }
                    }
                )
            }
        ) { innerPadding ->
            
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Chooses between a centred empty message and the list on each recomposition, so a
                // refresh that empties the list switches views at once.
                if (savedFiles.value.isEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            stringResource(R.string.no_saved_files),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    LazyColumn(contentPadding = PaddingValues(16.dp)) {
                        // The rows get the state holders themselves, so a tap writes selectedFile
                        // and showFileOptions directly.
                        buildFileList(savedFiles, selectedFile, showFileOptions)
                    }
                }
            }
        }
    }

    // Name prompt dialog
    if (showNamePrompt.value) {
        // One dialog serves both modes, and only the title and the confirm branch differ.
        val title = when (namePromptMode.value) {
            NamePromptMode.Create -> stringResource(R.string.file_manager_new_file)
            NamePromptMode.Rename -> stringResource(R.string.file_manager_rename_file)
        }
        // Drawn after the sheet rather than inside it, so it can show while the options dialog is
        // closed and the sheet stays open.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                showNamePrompt.value = false
                newFileName.value = ""
                renameFrom.value = null
            },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        val nameToUse = newFileName.value.trim().ifEmpty {
                            // Used only when the trimmed input is empty, so a blank or spaces-only
                            // entry still produces a unique-looking name.
                            val defaultFileName = FileManager.getDefaultFileName()
                            val timestamp = System.currentTimeMillis() / 1000
                            // Seconds since the epoch are put before the extension. A default of
                            // "name" plus FILE_EXTENSION at second 1000 becomes "name_1000" plus
                            // FILE_EXTENSION.
                            defaultFileName.removeSuffix(FileManager.FILE_EXTENSION) + "_$timestamp" + FileManager.FILE_EXTENSION
                        }
                        val base = sanitizeBaseName(nameToUse)
                        
                        when (namePromptMode.value) {
                            NamePromptMode.Create -> {
                                scope.launch {
                                    // Create and Overwrite make the same call with the caller's
                                    // current items, so they differ only in where the name comes
                                    // from.
                                    FileManager.overrideTextItems(context, items, FileManager.sanitizeFileName(base))
                                    savedFiles.value = withContext(Dispatchers.IO) {
                                        FileManager.listSavedFiles(context).sorted()
                                    }
                                }
                            }
                            // A rename needs `renameFrom`. It is read here, before it is cleared
                            // below; if it is null, nothing is renamed and the list is not refreshed.
                            NamePromptMode.Rename -> {
                                val src = renameFrom.value
                                scope.launch {
                                    if (src != null) {
                                        // src is the full listed name, extension included, while
                                        // the target is the extension-free base passed through
                                        // sanitizeFileName.
                                        FileManager.renameFile(context, src, FileManager.sanitizeFileName(base))
                                        savedFiles.value = withContext(Dispatchers.IO) {
                                            FileManager.listSavedFiles(context).sorted()
                                        }
                                    }
                                }
                            }
                        }
                        showNamePrompt.value = false
                        newFileName.value = ""
                        renameFrom.value = null
                    }
                ) {
                    // The prompt state is reset when onClick runs, before the launched coroutine
                    // has written anything, so the dialog closes at once while the work continues.
                    Text(stringResource(R.string.common_ok))
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        showNamePrompt.value = false
                        newFileName.value = ""
                        renameFrom.value = null
                    }
                ) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = {
                Text(title)
            },
            text = {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Text field
                    OutlinedTextField(
                        value = newFileName.value,
                        onValueChange = { newFileName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.file_manager_enter_file_name)) },
                        singleLine = true
                    )
                    Spacer(Modifier.width(1.dp))
                }
            }
        )
    }

    // File options dialog
    if (showFileOptions.value) {
        // Captured once per composition, and each button below acts on this name. Open passes it
        // to onLoad, then clears the selection and calls onDismiss, so the sheet closes after a
        // load.
        val file = selectedFile.value ?: ""
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                showFileOptions.value = false
                selectedFile.value = null
            },
            confirmButton = {
            },
            dismissButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        showFileOptions.value = false
                        selectedFile.value = null
                    }
                ) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = {
                Text(file)
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Open
                    androidx.compose.material3.Button(
                        onClick = {
                            onLoad(file)
                            showFileOptions.value = false
                            selectedFile.value = null
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.file_manager_load))
                    }
                    
                    // Overwrite
                    androidx.compose.material3.FilledTonalButton(
                        onClick = {
                            scope.launch {
                                // List entries carry the extension, so it is stripped here to give
                                // the same base form the name prompt produces, though without
                                // trimming.
                                val base = file.removeSuffix(FileManager.FILE_EXTENSION)
                                FileManager.overrideTextItems(context, items, FileManager.sanitizeFileName(base))
                                // Refreshing from disk instead of editing the list keeps it in the
                                // same sorted order as the initial load.
                                savedFiles.value = withContext(Dispatchers.IO) {
                                    FileManager.listSavedFiles(context).sorted()
                                }
                                // Set only after the write and refresh, so the options dialog
                                // stays on screen while they run.
                                showFileOptions.value = false
                                selectedFile.value = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.file_manager_overwrite))
                    }
                    
                    // Rename
                    androidx.compose.material3.OutlinedButton(
                        onClick = {
                            renameFrom.value = file
                            newFileName.value = sanitizeBaseName(file)
                            namePromptMode.value = NamePromptMode.Rename
                            showNamePrompt.value = true
                            showFileOptions.value = false
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // This button's handler stores the name in renameFrom, fills the prompt
                        // with the name minus its extension and switches mode. It then opens the
                        // name prompt and closes this dialog, leaving selectedFile set.
                        Text(stringResource(R.string.file_manager_rename))
                    }
                    
                    // Delete
                    androidx.compose.material3.OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Unlike overwrite and rename, delete passes the listed name
                                // unchanged, extension included.
                                FileManager.deleteFile(context, file)
                                savedFiles.value = withContext(Dispatchers.IO) {
                                    FileManager.listSavedFiles(context).sorted()
                                }
                                // As with overwrite, the dialog is dismissed only after the delete and
                                // the refresh complete.
                                showFileOptions.value = false
                                selectedFile.value = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.file_manager_delete))
                    }
                }
            }
        )
    }
}

/**
 * Trims surrounding whitespace, then removes one trailing FILE_EXTENSION, with a case-sensitive
 * match. "  a" plus the extension plus " " gives "a". A name ending in the extension twice keeps
 * one copy, and an empty or blank input gives an empty string.
 */
internal fun sanitizeBaseName(name: String): String {
    val trimmed = name.trim()
    return if (trimmed.endsWith(FileManager.FILE_EXTENSION)) {
        trimmed.removeSuffix(FileManager.FILE_EXTENSION)
    } else {
        trimmed
    }
}

/** One row per saved file; tapping a row selects it and opens its options. */
internal fun LazyListScope.buildFileList(
    savedFiles: MutableState<List<String>>,
    selectedFile: MutableState<String?>,
    showFileOptions: MutableState<Boolean>,
) {
    // Each file name is its row's key, so Compose needs the listed names to be distinct. A row
    // keeps its identity across refreshes as long as its name is unchanged.
    items(savedFiles.value, key = { it }) { file ->
        androidx.compose.material3.ListItem(
            headlineContent = { Text(file) },
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The selection is written before the flag, so the options dialog reads the
                    // tapped name when it appears.
                    selectedFile.value = file
                    showFileOptions.value = true
                }
        )
        // A divider follows every row, the last one included.
        HorizontalDivider()
    }
}
