/*
 * Writes each new prompt name straight into newFileName; sanitizing happens only on confirm.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

private class NewFileNameChange(
    val newFileName: MutableState<String>,
) {
    operator fun invoke(it: String) {
        newFileName.value = it
    }
}
