package com.telveren.sketchbookduo

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telveren.sketchbookduo.ui.theme.SketchbookDuoTheme

/**
 * The app's root: the start screen, then the main screen. Nothing requests a frame yet, so
 * onFrameRequested is taken and not called.
 */
@Composable
fun App(onFrameRequested: suspend (String) -> Boolean, context: Context) {
    // Plain remember, not rememberSaveable, so the choice is lost when the activity is recreated
    // and the start screen shows again.
    var showMain by remember { mutableStateOf(false) }
    SketchbookDuoTheme {
        if (showMain) {
            MainScreen.invoke()
        } else {
            StartScreen(navToMain = { showMain = true })
        }
    }
}
