/*
 * Shows a splash screen with a 120 dp launcher logo centered on white, then calls navToMain after
 * two seconds from a coroutine started on first composition.
 */
package com.telveren.sketchbookduo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

@Composable
fun StartScreen(navToMain: () -> Unit) {
    // Launch a coroutine that waits 2 seconds and triggers navigation
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so recomposition doesn't restart the timer; if the screen
        // leaves composition first, the delay is cancelled and navToMain never runs.
        delay(2000)
        navToMain()
    }

    // Full-screen box with white background and centered image
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_launcher_foreground),
            contentDescription = "App Logo",
            modifier = Modifier.size(120.dp)
        )
    }
}
