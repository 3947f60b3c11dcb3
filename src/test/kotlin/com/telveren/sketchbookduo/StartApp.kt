package com.telveren.sketchbookduo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's start (README): launches MainActivity under Robolectric, waits out the start screen,
 * prints the texts the main screen shows and saves a PNG of each screen under target/.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val wifi = HomeWifi()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The clock is stopped so that the start screen can be captured before it moves on.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(100)
        save("start-screen.png")
        // 2100 ms more gets past the start screen and onto the main screen.
        rule.mainClock.advanceTimeBy(2100)
        save("main-screen.png")
        // The unmerged tree lists each text node apart, including those merged into a button.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        println("Main screen shows:")
        texts.forEach { println("  $it") }
    }

    private fun save(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // "target" is taken relative to the working directory and must already exist.
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name")
    }
}
