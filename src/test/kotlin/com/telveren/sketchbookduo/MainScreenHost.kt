package com.telveren.sketchbookduo

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.test.core.app.ApplicationProvider
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Lets createComposeRule start ComponentActivity: library manifests are not merged here. */
class ComponentActivityKnown : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/**
 * The main screen joined as ComposableSingletonsMainActivityLambda1 joins it, but with the
 * manager given, so that it points at the stand-in device on this machine.
 */
@Composable
fun MainScreenHost(manager: MB3ConnectionManager, gridVm: GridScreenViewModel, hasLocationPermission: MutableState<Boolean>) {
    val context = LocalContext.current
    val wifiTracker = remember { WifiManagerTracker(context) }
    DisposableEffect(wifiTracker) { WifiTrackerDisposer(wifiTracker) }
    LaunchedEffect(hasLocationPermission.value) { WifiTrackerEffect(wifiTracker, hasLocationPermission) }
    DisposableEffect(manager) { Mb3ManagerDisposer(manager) }
    val sendScope = rememberCoroutineScope()
    val bannerMessage = remember { mutableStateOf<String?>(null) }
    val bannerIsError = remember { mutableStateOf(false) }
    val isDeviceConnected = wifiTracker.isConnectedToDeviceWifi.collectAsState()
    LaunchedEffect(isDeviceConnected.value, hasLocationPermission.value) {
        BannerEffect(wifiTracker, hasLocationPermission, sendScope, bannerIsError, bannerMessage, isDeviceConnected)
    }
    MainScreenContent(
        gridVm, gridVm.textItems, remember { mutableStateOf(null) }, remember { mutableStateOf(false) },
        remember { mutableStateOf(false) }, context, bannerMessage, bannerIsError, isDeviceConnected, wifiTracker,
        hasLocationPermission, sendScope, manager,
    ).invoke(PaddingValues())
}
