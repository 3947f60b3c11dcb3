/*
 * Bundles text, position and height into one module-internal value with field-by-field equality.
 */
package com.telveren.sketchbookduo

internal data class TextItemSnapshot(
    val text: String,
    val x: Float,
    val y: Float,
    val height: Float
)
