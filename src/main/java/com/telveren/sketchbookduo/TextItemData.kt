/*
 * Stores a text item's fields in a form kotlinx.serialization can encode, and rebuilds a TextItem
 * from them by parsing the string id as a UUID and copying the other fields unchanged.
 */
package com.telveren.sketchbookduo

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * UUID.fromString throws IllegalArgumentException for an id that is not a well-formed UUID string,
 * so bad data fails inside toTextItem.
 */
@Serializable
data class TextItemData(
    val id: String,
    val text: String,
    val x: Float,
    val y: Float,
    val height: Float,
    val angle: Float,
    val spacing: Float,
    val widthPercentage: Float,
    val force: Int,
    val quality: Int,
    val font: String
) {
    /** Reconstruye un [TextItem] a partir de sus datos serializados. */
    fun toTextItem() = TextItem(
        id = UUID.fromString(id),
        text = text,
        x = x,
        y = y,
        height = height,
        angle = angle,
        spacing = spacing,
        widthPercentage = widthPercentage,
        force = force,
        quality = quality,
        font = font
    )
}
