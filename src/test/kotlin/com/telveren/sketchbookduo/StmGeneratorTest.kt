/*
 * Generates STM for two fixed items under a German default locale and checks it line by line, with
 * the pause flag on and then off.
 */
package com.telveren.sketchbookduo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** Job 8 and the STM rules: the pause flag, CRLF framing and number formatting. */
@RunWith(RobolectricTestRunner::class)
class StmGeneratorTest {
    private val items = listOf(
        TextItem(text = "AB", x = 1f, y = 2.5f, height = 5f, angle = 0f, spacing = 1.23456f, widthPercentage = 0.6f, force = 50, quality = 40, font = "F1"),
        TextItem(text = "say \"hi\"", x = 10f, y = 12f, height = 2.5f, angle = 90f, spacing = 2f, widthPercentage = 80f, force = 7, quality = 3, font = "F2"),
    )

    @Test
    fun pauseFlagGoesOnTheFirstTextLineOnly() {
        // German formatting would write decimal commas, so the dots expected below show that the
        // output ignores the default locale.
        Locale.setDefault(Locale.GERMANY)
        val lines = StmGenerator.generate(items, pauseEnabled = true).split("\r\n")
        assertEquals("//#Serial," + List(4) { "0,9999,001,1,1,MAX,8:30,D" }.joinToString(","), lines[0])
        // Worked numbers: spacing 1.23456 gives p1.235, widthPercentage 0.6 gives W60.0, and x 1
        // gives x1.000.
        assertEquals("TEXT,F1,H5.0,W60.0,I,x1.000,y2.500,A0.0,p1.235,f50,s40,\"AB\"", lines[1])
        // Quotes inside the text are escaped with a backslash.
        assertEquals("TEXT,F2,H2.5,W80.0,x10.000,y12.000,A90.0,p2.000,f7,s3,\"say \\\"hi\\\"\"", lines[2])
        // Each line ends with CRLF, so splitting leaves one empty string after the last line.
        assertEquals(listOf(""), lines.drop(3))
        val off = StmGenerator.generate(items, pauseEnabled = false).split("\r\n")
        // Dropping "I," is the only change to the first text line when the flag is off.
        assertEquals(lines[1].replace("I,", ""), off[1])
        assertEquals(lines[2], off[2])
    }
}
