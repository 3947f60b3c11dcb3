/*
 * Shows an editable form for one TextItem. Each ItemField keeps its own typed text and passes
 * every change to a lambda that parses it and calls one of the item's setters. Because the field
 * keeps showing what was typed even when parsing fails, the field and the item can differ: typing
 * "abc" into Y leaves y at its old value. Removal goes through the confirmRemove flag, and only
 * the dialog's confirm button calls onRemove.
 */
package com.telveren.sketchbookduo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Property editor of one item. Each field writes to the item through its setter as it is typed;
 * a number field that does not parse leaves the value as it was. Remove asks first.
 */
@Composable
fun TextItemEditor(item: TextItem, onClose: () -> Unit, onRemove: () -> Unit) {
    // The flag is keyed on item, so a pending confirmation is dropped when the editor switches to
    // another item.
    var confirmRemove by remember(item) { mutableStateOf(false) }

    // The column scrolls because the full set of fields can be taller than the space available;
    // GridJobsTest scrolls to Remove before tapping it.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.text_item_editor_parameters),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = onClose) { Text(stringResource(R.string.text_item_editor_done)) }
        }
        // The text is written exactly as typed, including an empty string; the placeholder shows
        // only while the field is empty.
        ItemField(item, R.string.text_item_editor_text_label, item.text.value, R.string.text_item_editor_text_placeholder) {
            item.setText(it)
        }
        // toFloatOrNull gives null for "", "abc" or "1.2.3", so the setter is skipped; "3.5" calls
        // setX(3.5f).
        ItemField(item, R.string.text_item_editor_x_label, item.x.value.toString()) { v -> v.toFloatOrNull()?.let(item::setX) }
        ItemField(item, R.string.text_item_editor_y_label, item.y.value.toString()) { v -> v.toFloatOrNull()?.let(item::setY) }
        ItemField(item, R.string.text_item_editor_height_label, item.height.value.toString()) { v ->
            v.toFloatOrNull()?.let(item::setHeight)
        }
        ItemField(item, R.string.text_item_editor_width_percent_label, item.widthPercentage.value.toString()) { v ->
            v.toFloatOrNull()?.let(item::setWidthPercentage)
        }
        ItemField(item, R.string.text_item_editor_spacing_label, item.spacing.value.toString()) { v ->
            v.toFloatOrNull()?.let(item::setSpacing)
        }
        // Force and Quality parse as Int: "70" sets 70, while "7.5" or "" leaves the value
        // unchanged.
        ItemField(item, R.string.text_item_editor_force_label, item.force.value.toString()) { v -> v.toIntOrNull()?.let(item::setForce) }
        ItemField(item, R.string.text_item_editor_quality_label, item.quality.value.toString()) { v ->
            v.toIntOrNull()?.let(item::setQuality)
        }
        // The font name is passed through as typed, with no parsing.
        ItemField(item, R.string.text_item_editor_font_label, item.font.value) { item.setFont(it) }
        // Remove only raises the confirmation flag; the item is left as it is until the dialog is
        // confirmed.
        OutlinedButton(onClick = { confirmRemove = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.text_item_editor_remove))
        }
    }

    // Dismissing the dialog or pressing Cancel clears the flag, and onRemove is not called.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(stringResource(R.string.text_item_editor_delete_title)) },
            text = { Text(stringResource(R.string.text_item_editor_delete_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    onRemove()
                }) { Text(stringResource(R.string.text_item_editor_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text(stringResource(R.string.text_item_editor_cancel)) }
            },
        )
    }
}

/** One field: it keeps what is typed and hands each change to onValue. */
@Composable
private fun ItemField(item: TextItem, label: Int, initial: String, placeholder: Int? = null, onValue: (String) -> Unit) {
    // Because text is keyed on item, initial is read only when the item changes. A later
    // recomposition with a different initial, such as after a drag moves the item, does not
    // replace what the field shows.
    var text by remember(item) { mutableStateOf(initial) }
    // onValueChange stores the raw text first and then calls onValue, so even an unparsable entry
    // stays visible in the field.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onValue(it)
        },
        label = { Text(stringResource(label)) },
        placeholder = placeholder?.let { { Text(stringResource(it)) } },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
