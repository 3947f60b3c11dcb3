/*
 * Hosts the Compose App and passes it a frame callback that forwards each payload to
 * MB3App.mb3Manager only while MB3ConnectionManager reports a login. App gets false when no one is
 * logged in, otherwise the value sendPayload returns.
 */
package com.telveren.sketchbookduo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.telveren.sketchbookduo.ui.theme.SketchbookDuoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {

            // The application context lives for the whole process, so App can keep it without
            // holding on to this activity.
            val androidContext = LocalContext.current.applicationContext

            App(
                onFrameRequested = { payload ->

                    if (!MB3ConnectionManager.isLoggedInFlow.value) {
                        // The login flow's current value is read at each request, so a payload
                        // sent before login is dropped with false, not queued.
                        return@App false
                    }

                    MB3App.mb3Manager.sendPayload(payload)
                },
                context = androidContext)
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

/**
 * Renders Greeting inside the app theme for the IDE preview only.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    SketchbookDuoTheme {
        Greeting("Android")
    }
}
