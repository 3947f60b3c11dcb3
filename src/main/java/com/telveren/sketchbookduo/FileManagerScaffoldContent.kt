/*
 * Shows the saved-file list as a full-size LazyColumn inset by the innerPadding given to invoke.
 * Its items come from buildFileList, which is handed the three shared MutableState holders for the
 * saved names, the selected file and the options flag.
 */
package com.telveren.sketchbookduo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class FileManagerScaffoldContent(
    val savedFiles: MutableState<List<String>>,
    val selectedFile: MutableState<String?>,
    val showFileOptions: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The lambda is remembered against the three state holders themselves, not their values,
        // so it is rebuilt only when a different holder object is passed in.
        val list: LazyListScope.() -> Unit = remember(
            savedFiles,
            selectedFile,
            showFileOptions,
        ) {
            {
                buildFileList(
                    savedFiles = savedFiles,
                    selectedFile = selectedFile,
                    showFileOptions = showFileOptions,
                )
            }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            content = list,
        )
    }
}
