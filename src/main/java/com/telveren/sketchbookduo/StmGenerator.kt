/*
 * Builds STM text from text items: a fixed header line, then one TEXT command line per item, each
 * ending in CRLF. generate reads every property through floatValue, intValue and stringValue,
 * which take a StateFlow or a plain value, so a TextItem's values are read at call time. NaN or
 * infinity prints as 0, and Locale.US keeps the decimal separator a dot.
 */
package com.telveren.sketchbookduo

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

object StmGenerator {
    private const val TAG = "STMGenerator"
    /**
     * Written unchanged as the first line of every output, even when the item list is empty.
     */
    private const val SERIAL_HEADER =
        "//#Serial,0,9999,001,1,1,MAX,8:30,D,0,9999,001,1,1,MAX,8:30,D,0,9999,001,1,1,MAX,8:30,D," +
            "0,9999,001,1,1,MAX,8:30,D\r\n"

    /**
     * An empty list gives the header followed by a single extra CRLF.
     */
    fun generate(items: List<TextItem>, pauseEnabled: Boolean): String {
        val lines = items.mapIndexed { i, item ->
            val x = fmt3(floatValue(item.x))
            val y = fmt3(floatValue(item.y))
            val p = fmt3(floatValue(item.spacing))
            val widthPercent = floatValue(item.widthPercentage)
            // Values up to 1.5 are taken as a fraction and scaled to percent
            val normalizedWidthPercent = if (widthPercent <= 1.5f) {
                widthPercent * 100f
            } else {
                widthPercent
            }
            // For example, 0.8 becomes "80.0" and 1.5 becomes "150.0", while 2.0 stays "2.0".
            val w = fmt1(normalizedWidthPercent)
            val h = floatValue(item.height).sanitize()
            val a = floatValue(item.angle).sanitize()
            val f = intValue(item.force)
            val s = intValue(item.quality)
            val fontPath = stringValue(item.font)
            val text = stringValue(item.text)
            // The "I," marker goes only on the first line, and only when pauseEnabled is true.
            val pause = if (i == 0 && pauseEnabled) "I," else ""
            "TEXT,$fontPath,H$h,W$w,${pause}x$x,y$y,A$a,p$p,f$f,s$s,\"${escapeQuotes(text)}\""
        }
        Log.d(TAG, "Generating STM: items=${items.size}, pauseEnabled=$pauseEnabled")
        val content = buildString {
            append(SERIAL_HEADER)
            append(lines.joinToString("\r\n"))
            append("\r\n")
        }
        // Only the first 2000 characters are logged, but the full content is returned.
        Log.d(TAG, "STM content (${content.length} chars):\n${content.take(2000)}")
        return content
    }

    private fun floatValue(value: Any?): Float {
        val resolved = when (value) {
            is StateFlow<*> -> value.value
            else -> value
        }
        // Null or non-numeric input gives 0f.
        return when (resolved) {
            is Float -> resolved.sanitize()
            is Double -> resolved.toFloat().sanitize()
            is Int -> resolved.toFloat().sanitize()
            is Long -> resolved.toFloat().sanitize()
            is Number -> resolved.toFloat().sanitize()
            else -> 0f
        }
    }

    private fun intValue(value: Any?): Int {
        val resolved = when (value) {
            is StateFlow<*> -> value.value
            else -> value
        }
        // Fractions truncate toward zero, so 2.9f gives 2 and NaN gives 0. A Long outside the Int
        // range keeps only its low 32 bits.
        return when (resolved) {
            is Int -> resolved
            is Long -> resolved.toInt()
            is Float -> resolved.toInt()
            is Double -> resolved.toInt()
            is Number -> resolved.toInt()
            else -> 0
        }
    }

    /**
     * A null value, or a StateFlow that holds null, becomes an empty string.
     */
    private fun stringValue(value: Any?): String = when (value) {
        is StateFlow<*> -> value.value?.toString().orEmpty()
        null -> ""
        else -> value.toString()
    }

    private fun Float.sanitize(): Float = if (isNaN() || isInfinite()) 0f else this

    private fun fmt3(value: Float): String = String.format(Locale.US, "%.3f", value.sanitize())
    private fun fmt1(value: Float): String = String.format(Locale.US, "%.1f", value.sanitize())

    /**
     * Only double quotes are escaped, so a"b becomes a\"b. Backslashes pass through unchanged.
     */
    private fun escapeQuotes(value: String): String = value.replace("\"", "\\\"")
}
