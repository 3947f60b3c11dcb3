package com.telveren.sketchbookduo

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

internal object ComposableSingletonsMainActivityLambda1 {
    @Composable
    fun invoke() {
        val context = LocalContext.current

        // ---- Location permission ----
        val hasLocationPermission = remember {
            // Either fine or coarse location counts as granted. The value is read once per
            // composition lifetime, and after that only the launcher result updates it.
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            )
        }
        // The result handler is remembered against the same state object, so the launcher always
        // writes into the flag that is read above.
        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
            onResult = remember(hasLocationPermission) { PermissionResultHandler(hasLocationPermission) }
        )
        // Keyed on the permission flag, so the request effect runs again whenever the grant
        // changes, not on every recomposition.
        LaunchedEffect(hasLocationPermission.value) {
            PermissionRequestEffect(permissionLauncher, hasLocationPermission)
        }

        // ---- ViewModels / managers ----
        val gridVm = viewModel<GridScreenViewModel>()
        val itemsVm = viewModel<GridItemsViewModel>()

        // Keyed on context, so a new context gets a fresh tracker and manager, and the
        // DisposableEffects below dispose the old ones.
        val wifiTracker = remember(context) { WifiManagerTracker(context) }
        val mb3Manager = remember(context) { MB3ConnectionManager(context) }

        // The tracker is disposed when it leaves composition or when its key changes.
        DisposableEffect(wifiTracker) { WifiTrackerDisposer(wifiTracker) }
        // The tracker effect restarts when permission changes, since Wi-Fi info depends on
        // location access.
        LaunchedEffect(hasLocationPermission.value) {
            WifiTrackerEffect(wifiTracker, hasLocationPermission)
        }
        DisposableEffect(mb3Manager) { Mb3ManagerDisposer(mb3Manager) }

        // ---- Shared state ----
        val sendScope = rememberCoroutineScope()
        val bannerMessage = remember { mutableStateOf<String?>(null) }
        val bannerIsError = remember { mutableStateOf(false) }

        val isDeviceConnected = wifiTracker.isConnectedToDeviceWifi().collectAsState()
        // The banner logic runs again on a change in either the device connection or the
        // permission, so both transitions can produce a message.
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
        val itemsState = itemsVm.items

        // ---- Editor state ----
        val editingItem = remember { mutableStateOf<TextItem?>(null) }
        val showEditor = remember { mutableStateOf(false) }

        // The background and container color are both white, and the content color is black.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            containerColor = Color.White,
            contentColor = Color.Black,
            content = MainActivityScaffoldContent(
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
            )
        )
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
        // The error flag is set before the text, so the banner never shows the new message with
        // the old flag.
        bannerIsError.value = isError
        bannerMessage.value = message
        sendScope.launch {
            delay(autoHideMs)
            // Clears only if the text is unchanged. A newer message keeps showing, though its own
            // timer may be cut short by this older one, because equal text from two calls counts
            // as unchanged.
            if (bannerMessage.value == message) bannerMessage.value = null
        }
    }
}
