/*
 * Wires location permission, Wi‑Fi tracking and the MB3 connection manager into shared Compose
 * state, then passes that state to MainScreenContent inside a white Scaffold. A permission flag,
 * seeded from a live check, keys two effects: one asks for access while it is missing, the other
 * starts the Wi‑Fi tracker and re-reads the SSID. The tracker and the manager are remembered per
 * context and stopped through DisposableEffectResult classes when their effects leave. The
 * tracker's connection flow and the permission flag together key a banner effect, which posts
 * timed messages through showBanner in a remembered coroutine scope.
 */
package com.telveren.sketchbookduo

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object MainScreen {
    @Composable
    fun invoke() {
        val context = LocalContext.current

        // ---- Location permission ----
        val hasLocationPermission = remember {
            // True if either fine or coarse location is already granted, so an approximate-only
            // grant also counts.
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            )
        }
        // The callback is remembered against the permission state object, so recompositions reuse
        // one instance that receives the same MutableState.
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
            onResult = remember(hasLocationPermission) { LocationPermissionResult(hasLocationPermission) }
        )
        // Runs on first composition and again each time the flag flips; once the flag is true the
        // effect still runs but asks for nothing.
        LaunchedEffect(hasLocationPermission.value) {
            PermissionRequestEffect(permissionLauncher, hasLocationPermission)
        }

        // ---- ViewModels / managers ----
        val gridVm = viewModel<GridScreenViewModel>()
        val itemsVm = viewModel<GridItemsViewModel>()

        // A new tracker or manager is built only if the context changes; the keyed
        // DisposableEffects below then stop the old instance.
        val wifiTracker = remember(context) { WifiManagerTracker(context) }
        val mb3Manager = remember(context) { MB3ConnectionManager(context) }

        // This effect only stops the tracker on dispose; starting it is left to the LaunchedEffect
        // that follows.
        DisposableEffect(wifiTracker) { WifiTrackerDisposer(wifiTracker) }
        // Keyed on the permission value, so after a grant the tracker is refreshed and the SSID is
        // read again.
        LaunchedEffect(hasLocationPermission.value) {
            WifiTrackerEffect(wifiTracker, hasLocationPermission)
        }
        // Constructing Mb3ManagerDisposer starts the manager in its init block, so entering this
        // effect both starts it and registers the stop.
        DisposableEffect(mb3Manager) { Mb3ManagerDisposer(mb3Manager) }

        // ---- Shared state ----
        val sendScope = rememberCoroutineScope()
        // Null is the cleared state that showBanner's timer writes back.
        val bannerMessage = remember { mutableStateOf<String?>(null) }
        val bannerIsError = remember { mutableStateOf(false) }

        // The flow from the tracker becomes State here, and its value is one of the banner
        // effect's keys.
        val isDeviceConnected = wifiTracker.isConnectedToDeviceWifi.collectAsState()
        // Reruns when either key changes; for example, joining the device network while permission
        // is granted posts the "Connected to" message.
        LaunchedEffect(isDeviceConnected.value, hasLocationPermission.value) {
            BannerEffect(
                wifiTracker = wifiTracker,
                hasLocationPermission = hasLocationPermission,
                sendScope = sendScope,
                bannerIsError = bannerIsError,
                bannerMessage = bannerMessage,
                isDeviceConnected = isDeviceConnected
            )
        }

        // ---- File manager state ----
        val showFileManager = remember { mutableStateOf(false) }

        // ---- Items list ----
        val itemsState = gridVm.textItems

        // ---- Editor state ----
        val editingItem = remember { mutableStateOf<TextItem?>(null) }
        val showEditor = remember { mutableStateOf(false) }

        // The padding that Scaffold supplies is forwarded to MainScreenContent's invoke along with
        // every piece of shared state.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            containerColor = Color.White,
            contentColor = Color.Black,
            // The screen object is called from a lambda: a class that implements a composable
            // function type gets no bridge for the type's own invoke.
            content = { innerPadding -> MainScreenContent(
                gridVm = gridVm,
                itemsState = itemsState,
                editingItem = editingItem,
                showEditor = showEditor,
                showFileManager = showFileManager,
                context = context,
                bannerMessage = bannerMessage,
                bannerIsError = bannerIsError,
                isDeviceConnected = isDeviceConnected,
                wifiTracker = wifiTracker,
                hasLocationPermission = hasLocationPermission,
                sendScope = sendScope,
                mb3Manager = mb3Manager
            ).invoke(innerPadding) }
        )
    }
}

// Shows a banner and clears it after autoHideMs unless another message replaced it meanwhile.
internal fun showBanner(
    sendScope: CoroutineScope,
    bannerIsError: MutableState<Boolean>,
    bannerMessage: MutableState<String?>,
    message: String,
    isError: Boolean,
    autoHideMs: Long = 2500L
) {
    bannerIsError.value = isError
    bannerMessage.value = message
    // Each call starts its own timer in sendScope; with the default delay, a message posted at 0
    // ms and a different one posted at 1000 ms leave the second visible at 2500 ms, because the
    // first timer finds a different text.
    sendScope.launch {
        delay(autoHideMs)
        // Compares by string content, so the same text posted twice within the window is cleared
        // by the first call's timer.
        if (bannerMessage.value == message) bannerMessage.value = null
    }
}

/** Asks for location access (needed to read the Wi‑Fi SSID) while it is not granted. */
internal suspend fun PermissionRequestEffect(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    hasLocationPermission: MutableState<Boolean>,
) {
    // The guard prevents a second system dialog from being launched once access is held.
    if (!hasLocationPermission.value) {
        // Both permissions are requested together, so granting either one satisfies the check used
        // at startup.
        launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
}

/** Starts the tracker (start() is idempotent) and re-reads the SSID, e.g. after a grant. */
internal suspend fun WifiTrackerEffect(tracker: WifiManagerTracker, hasLocationPermission: MutableState<Boolean>) {
    tracker.start()
    tracker.refresh()
}

/**
 * Returned from the DisposableEffect keyed on the tracker; stop runs when that effect leaves or
 * its key changes.
 */
internal class WifiTrackerDisposer(private val tracker: WifiManagerTracker) : DisposableEffectResult {
    override fun dispose() {
        tracker.stop()
    }
}

/** Starts the manager when the effect enters, and stops it when the effect leaves. */
internal class Mb3ManagerDisposer(private val manager: MB3ConnectionManager) : DisposableEffectResult {
    init {
        manager.start()
    }

    override fun dispose() {
        manager.stop()
    }
}

/** Shows the banner for the current permission and device Wi‑Fi state. */
internal suspend fun BannerEffect(
    wifiTracker: WifiManagerTracker,
    hasLocationPermission: MutableState<Boolean>,
    sendScope: CoroutineScope,
    bannerIsError: MutableState<Boolean>,
    bannerMessage: MutableState<String?>,
    isDeviceConnected: State<Boolean>,
) {
    // Permission is checked first, so the connection state is never reported without it; the
    // permission error stays up for 4000 ms instead of the default 2500 ms.
    when {
        !hasLocationPermission.value -> showBanner(
            sendScope, bannerIsError, bannerMessage,
            "Enable Location permission to detect MB3 / PM2 Wi‑Fi", isError = true, autoHideMs = 4000L,
        )
        isDeviceConnected.value -> showBanner(
            sendScope, bannerIsError, bannerMessage, "Connected to ${wifiTracker.currentSsidOrNull()}", isError = false,
        )
        else -> showBanner(sendScope, bannerIsError, bannerMessage, "The phone is not on the MB3 / PM2 Wi‑Fi", isError = true)
    }
}

/**
 * These helpers only read or write the state's value; any composable that reads that value
 * recomposes after a write.
 */
internal fun getEditingItem(state: MutableState<TextItem?>): TextItem? = state.value

internal fun setEditingItem(state: MutableState<TextItem?>, value: TextItem?) {
    state.value = value
}

internal fun setShowEditor(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowFileManager(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
