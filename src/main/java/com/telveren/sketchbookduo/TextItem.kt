/*
 * Holds one text entry as ten observable properties. Each is kept in a private MutableStateFlow
 * and exposed as a read-only StateFlow, so values change only through the setters. toData copies
 * the current values into a TextItemData. Identity rests on the id alone, which never changes
 * while the other properties do.
 */
package com.telveren.sketchbookduo

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The id defaults to a fresh random UUID, so two items built from the same values are unequal
 * unless they share an id.
 */
class TextItem(
    val id: UUID = UUID.randomUUID(),
    text: String,
    x: Float,
    y: Float,
    height: Float,
    angle: Float,
    spacing: Float,
    widthPercentage: Float,
    force: Int,
    quality: Int,
    font: String,
) {
    private val _text = MutableStateFlow(text)
    private val _x = MutableStateFlow(x)
    private val _y = MutableStateFlow(y)
    private val _height = MutableStateFlow(height)
    private val _angle = MutableStateFlow(angle)
    private val _spacing = MutableStateFlow(spacing)
    private val _widthPercentage = MutableStateFlow(widthPercentage)
    private val _force = MutableStateFlow(force)
    private val _quality = MutableStateFlow(quality)
    private val _font = MutableStateFlow(font)

    val text: StateFlow<String> = _text.asStateFlow()
    val x: StateFlow<Float> = _x.asStateFlow()
    val y: StateFlow<Float> = _y.asStateFlow()
    val height: StateFlow<Float> = _height.asStateFlow()
    val angle: StateFlow<Float> = _angle.asStateFlow()
    val spacing: StateFlow<Float> = _spacing.asStateFlow()
    val widthPercentage: StateFlow<Float> = _widthPercentage.asStateFlow()
    val force: StateFlow<Int> = _force.asStateFlow()
    val quality: StateFlow<Int> = _quality.asStateFlow()
    val font: StateFlow<String> = _font.asStateFlow()

    /**
     * Setting a value equal to the current one emits nothing, because StateFlow conflates equal
     * values.
     */
    fun setText(v: String) { _text.value = v }
    fun setX(v: Float) { _x.value = v }
    fun setY(v: Float) { _y.value = v }
    fun setHeight(v: Float) { _height.value = v }
    fun setAngle(v: Float) { _angle.value = v }
    fun setSpacing(v: Float) { _spacing.value = v }
    fun setWidthPercentage(v: Float) { _widthPercentage.value = v }
    fun setForce(v: Int) { _force.value = v }
    fun setQuality(v: Int) { _quality.value = v }
    fun setFont(v: String) { _font.value = v }

    /**
     * Reads the flows one after another rather than atomically. The UUID is stored in its string
     * form.
     */
    fun toData(): TextItemData = TextItemData(
        id = id.toString(),
        text = _text.value,
        x = _x.value,
        y = _y.value,
        height = _height.value,
        angle = _angle.value,
        spacing = _spacing.value,
        widthPercentage = _widthPercentage.value,
        force = _force.value,
        quality = _quality.value,
        font = _font.value,
    )

    // Equality and hash are based on id only
    override fun equals(other: Any?) = other is TextItem && other.id == id
    /**
     * The hash uses only the immutable id, so changing any property keeps the item findable in a
     * HashSet or map.
     */
    override fun hashCode() = id.hashCode()
}
